/*
 * Holds the score service's submit and toplist URIs and an HMAC-SHA1 signing key built from a hex
 * string, all as public static fields.
 */
package se.valranor.config;

import java.net.URI;
import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

import se.valranor.pinball.lib.Utils;

public class PinballConfig
{
  public static URI nena_submit_uri =
          URI.create( "http://score.example/pinball/submit" );
  public static URI nena_toplist_uri =
          URI.create( "http://score.example/pinball/toplist" );
  public static Key nenaSigKey =
          new SecretKeySpec( Utils.parseHexBytes("0000000000000000000000000000000000000000"), "HMAC-SHA1" );
}
