/*
 * Holds one RSA key and uses it to encrypt or decrypt bytes and Base64 text, and to build and
 * check '|'-separated magic tokens. The key arrives either as hex modulus and exponent strings or
 * as deflate-compressed UTF-8 text of the form modulus|exponent, and both constructors finish in
 * init. Each operation takes a fresh Cipher from getCipher and initialises it with the stored key.
 */
package mobi.mivino.vega.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;

public class VegaCipher
{
	private Key m_key;
	/**
	 * Not final: getCipher switches it to plain "RSA" for every instance once the padded
	 * transformation cannot be created.
	 */
	private static String ALGORITHM = "RSA/NONE/PKCS1PADDING";

	public VegaCipher( byte[] key, boolean is_public ) throws IOException
	{
		InflaterInputStream in;
		in = new InflaterInputStream( new ByteArrayInputStream( key ) );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Inflates the whole key into memory, copying each chunk until read returns -1.
		for( ; ; )
		{
			int rl = in.read( buf );
			if( rl < 0 )
				break;
			out.write( buf, 0, rl );
		}
		out.close();
		String[] parts = out.toString( "UTF-8" ).split( "\\|" );
		// Anything other than exactly two '|' fields is rejected.
		if( parts.length != 2 )
			throw new IOException( "invalid key" );
		init( parts[0], parts[1], is_public );
	}

	public VegaCipher( String m, String exp, boolean is_public ) throws IOException
	{
		init( m, exp, is_public );
	}

	/**
	 * Both values are parsed as base 16, and is_public picks a public or private key spec; any
	 * failure is rethrown as IOException.
	 */
	private void init( String m, String exp, boolean is_public ) throws IOException
	{
		try
		{
			KeyFactory kf = KeyFactory.getInstance( "RSA" );
			if( is_public )
			{
				RSAPublicKeySpec pks = new RSAPublicKeySpec(
					new BigInteger( m, 16 ), new BigInteger( exp, 16 ) );
				m_key = kf.generatePublic( pks );
			} else
			{
				RSAPrivateKeySpec pks = new RSAPrivateKeySpec(
					new BigInteger( m, 16 ), new BigInteger( exp, 16 ) );
				m_key = kf.generatePrivate( pks );
			}
		} catch( Exception e )
		{
			throw new IOException( "cipher error: " + e.getMessage() );
		}
	}

	/**
	 * Retries once with "RSA" when the current transformation cannot be created; if that also
	 * fails, the exception goes to the caller.
	 */
	private Cipher getCipher() throws Exception
	{
		try
		{
			return Cipher.getInstance( ALGORITHM );
		} catch( Exception e )
		{
			if( ALGORITHM.equals( "RSA" ) )
				throw e;
			ALGORITHM = "RSA";
			return Cipher.getInstance( ALGORITHM );
		}
	}

	public byte[] encrypt( byte[] src ) throws IOException
	{
		try
		{
			Cipher cipher = getCipher();
			cipher.init( Cipher.ENCRYPT_MODE, m_key );
			return cipher.doFinal( src );
		} catch( Exception e )
		{
			throw new IOException( "encrypt error: " + e.getMessage() );
		}
	}

	/**
	 * Produces Base64 text of the ciphertext, which decrypt(String) reverses.
	 */
	public String encrypt( String src ) throws IOException
	{
		byte[] v = src.getBytes( "UTF-8" );
		v = encrypt( v );
		v = VegaBase64.encode( v, false );
		return new String( v );
	}

	public byte[] decrypt( byte[] src ) throws IOException
	{
		try
		{
			Cipher cipher = getCipher();
			cipher.init( Cipher.DECRYPT_MODE, m_key );
			return cipher.doFinal( src );
		} catch( Exception e )
		{
			throw new IOException( "decrypt error: " + e.getMessage() );
		}
	}

	public String decrypt( String src ) throws IOException
	{
		byte[] v = src.getBytes();
		v = VegaBase64.decode( v );
		v = decrypt( v );
		return new String( v, "UTF-8" );
	}

	/**
	 * Throws if magic cannot be decrypted. Otherwise it returns true only when the decrypted
	 * second '|' field equals token, which matches the layout createMagicToken writes.
	 */
	public boolean verifyMagicToken( String magic, String token ) throws IOException
	{
		boolean success = false;
		if( magic != null && magic.length() != 0 &&
			token != null && token.length() != 0 )
		{
			String[] parts = decrypt( magic ).split( "\\|" );
			if( parts.length > 1 && parts[1].equals( token ) )
				success = true;
		}
		return success;
	}

	public String createMagicToken( String token ) throws IOException
	{
		SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ" );
		// Joins three fields with '|': a random number from 0 to 9998 padded to four digits, the
		// token, and the local time with its zone offset.
		String ln = String.format( "%04d|%s|%s", (int)(Math.random() * 9999), token, df.format( new Date() ) );
		return encrypt( ln );
	}
}
