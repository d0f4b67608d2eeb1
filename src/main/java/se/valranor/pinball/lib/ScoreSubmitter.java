/*
 * Talks to the score backend: submit posts a player's score and toplist fetches the leaderboard.
 * Each builds a Backend.Message, signs it with the configured key and hands it to Backend.runXML
 * with a handler. In that handler, process receives parsed element names and attributes, and
 * finish builds the result. error and exception turn an HTTP failure or a thrown exception into
 * the same result type, with its error text set.
 */
package se.valranor.pinball.lib;

import android.content.Context;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;

import se.valranor.config.PinballConfig;
import se.valranor.net.Backend;

public class ScoreSubmitter {
	public static class Toplist {
		public String error;
		public int maxSize;
		public ArrayList<ToplistEntry> entries = new ArrayList<ToplistEntry>();
	}
	
	public static class ToplistEntry {
		/**
		 * Parses score and identifier from the attribute strings; a missing or non-numeric value
		 * throws NumberFormatException.
		 */
		public ToplistEntry(String name, String score,String identifier) {
			this.name = name;
			this.score = Long.parseLong(score);
			this.identifier = Integer.parseInt(identifier);
		}
		public String name;
		public long score;
		public int identifier;
	}

	public static class SubmitResult {
		public Integer identifier;
		public String error;
		public SubmitResult(Integer identifier) {
			this.identifier = identifier;
		}
		public SubmitResult(String error) {
			this.error = error;
		}
	}
	
	

	public ScoreSubmitter(String game, String client) {
		this.game = game;
		this.client = client;
	}

	private String game;
	private String client;


	public SubmitResult submit(Context context,final String name, final String score) {
		Backend.Message msg = new Backend.Message();
		msg.put("score", score).putEncoded("name", name).put("game", game).put("client", client);
		msg.sign(PinballConfig.nenaSigKey);

		// A one-element array so the anonymous handler can update it. It stays -1 if no element
		// carries an identifier attribute, and finish then reports -1 rather than an error. When
		// several elements carry one, the last wins.
		final int[] identifier = new int[]{-1};
		return Backend.runXML(PinballConfig.nena_submit_uri,msg,new Backend.Handler<SubmitResult>() {
			@Override
			public void begin() {
				
			}

			@Override
			public void process(String localName, Attributes attributes) {
				String value = attributes.getValue("identifier");
				if(value != null) {
					identifier[0] = Integer.parseInt(value);
				}
			}

			@Override
			public SubmitResult finish() {
				return new SubmitResult(Integer.valueOf(identifier[0]));
			}

			@Override
			public SubmitResult error(HttpResponse response) {
				return new SubmitResult(response.getStatusLine().toString());
			}

			@Override
			public SubmitResult exception(Exception exception) {
				return new SubmitResult(exception.toString());
			}
		});
	}


	public Toplist toplist(Context context) {
		Backend.Message msg = new Backend.Message();

		msg.put("format","xml").put("game",game).put("list",client);
		msg.sign(PinballConfig.nenaSigKey);

		final Toplist topList = new Toplist();
		
		// -1 marks that no toplist element with a size has been seen.
		topList.maxSize=-1;
		return Backend.runXML(PinballConfig.nena_toplist_uri,msg,new Backend.Handler<Toplist>() {
			@Override
			public void begin() {
			}

			@Override
			public void process(String localName, Attributes attributes){
				// An invalid element only records the error; parsing goes on, so entries read
				// before or after it still end up in the result.
				if(localName.equals("invalid")) {
					topList.error = "<server error>";
				}
				if(localName.equals("toplist")) {
					topList.maxSize=Integer.parseInt(attributes.getValue("size"));
				} else if(localName.equals("entry")) {
					topList.entries.add(new ToplistEntry(attributes.getValue("name"),attributes.getValue("score"),attributes.getValue("identifier")));
				}
			}

			@Override
			public Toplist finish() {
				return topList;
			}

			@Override
			public Toplist error(HttpResponse response) {
				topList.error = response.getStatusLine().toString();
				return topList;
			}

			@Override
			public Toplist exception(Exception exception) {
				topList.error = exception.toString();
				return topList;
			}
		});
	}

}
