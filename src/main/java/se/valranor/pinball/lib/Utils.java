/*
 * Static helpers: fade animations that show or hide a view, and parsers that turn a hex string
 * into bytes and a space-separated string into longs.
 */
package se.valranor.pinball.lib;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import se.valranor.pinball.common.R;

public class Utils {
	public static void fadeOutAndHide(Context context, final View v) 
	{
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		v.startAnimation(anim);
		anim.setAnimationListener(new Animation.AnimationListener() {    
			@Override
			public void onAnimationStart(Animation a)
		    {}
			@Override
		    public void onAnimationEnd(Animation a)
		    {
				// Hidden only once the fade-out ends, so the view stays visible while it fades.
				v.setVisibility(View.INVISIBLE);
		    }
			@Override
		    public void onAnimationRepeat(Animation a)
		    {}
		});
	}

	public static void showAndFadeIn(Context context, View v) 
	{
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		v.setVisibility(View.VISIBLE);
		v.startAnimation(anim);
	}
	public static byte[] parseHexBytes(String string) {
		int l = string.length();
		if(l % 2 == 1)
			throw new NumberFormatException("parseHexBytes: input string length must be a power of 2");
		byte[] bytes = new byte[l/2];
		for(int i=0;i<l;i+=2)
			bytes[i/2] = (byte)Integer.parseInt(string.substring(i, i+2), 16);
		return bytes;
	}


	public static long[] parseLongArray(String string, int maxEntries) {
		long r[] = new long[maxEntries];
		int c = 0;
		String s = string;
		while(s != null) {
			// Splits on single spaces and stops after maxEntries values, e.g. "1 2 3" with
			// maxEntries 2 gives {1, 2}; doubled or trailing spaces yield an empty token, and
			// Long.parseLong throws.
			int end = s.indexOf(' ');
			String cand = (end != -1) ? s.substring(0, end) : s;
			r[c++] = Long.parseLong(cand);
			if(c == r.length) break;
			if(end != -1) {
				s = s.substring(end+1);
			} else break;
		}
		long[] data = new long[c];
		for(int i = 0; i < c; i++)
			data[i] = r[i];
		return data;
	}
}
