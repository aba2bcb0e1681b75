/*
 * Static helpers for an Android card game, grouped by the shared state they touch. The random
 * helpers and the two shuffles draw from one shared Random and reseed it first. Bitmap helpers
 * build new ARGB_8888 images pixel by pixel. The three network calls post to the address from
 * serverUrl and block the calling thread until the answer is read; requestReward and checkUpdate
 * read theirs through readAnswer and parse it as JSON. The text helpers measure each character
 * with a TextStyle and cut a string into coloured segments or width-limited lines. shouldShowGold
 * combines a string resource, a stored preference and an online setting.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.rentenix.manager.GameActivity;
import com.rentenix.manager.ImageRef;
import com.rentenix.sanguokill.md.R;
import com.rentenix.manager.TextStyle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public final class GameUtils
{
    /**
     * Entry i keeps only byte i of an int, counting from the lowest byte, so bytesToInt can take
     * at most four bytes.
     */
    private final static int[] colorMasks = new int[]{ 0x000000ff, 0x0000ff00, 0x00ff0000, 0xff000000 };

    /**
     * One generator is shared by randomInt and both shuffles, so a reseed by any of them changes
     * what the others draw next.
     */
    public static final Random random = new Random( System.currentTimeMillis( ) );

    /**
     * Same as randomInt(max, true): the generator is reseeded before each draw.
     */
    public static final int randomInt( int max )
    {
        return randomInt( max, true );
    }

    /**
     * Returns a value in 0 to max - 1; max must be positive, or Random.nextInt throws
     * IllegalArgumentException.
     */
    public static final int randomInt( int max, boolean reUsingTimestamp )
    {
        if ( reUsingTimestamp )
        {
            // The new seed mixes the generator's next value with the current clock, so the result
            // also depends on when the call is made.
            random.setSeed( random.nextLong( ) ^ System.currentTimeMillis( ) );
        }
        return random.nextInt( max );
    }

    /**
     * Reads length bytes as a little-endian int starting at offset; for example bytes 0x34, 0x12
     * with length 2 give 0x1234.
     */
    public static final int bytesToInt( byte[] b, int offset, int length )
    {
        int n = 0, k = 0;
        for ( int i = 0; i < length; i++ )
        {
            // A negative byte is sign-extended by the shift; the mask drops those extra ones, so
            // byte 0x80 at i = 0 adds just 0x80.
            n |= ( b[offset + i] << k ) & colorMasks[i];
            k += 8;
        }
        return n;
    }

    /**
     * Builds a silhouette the same size as img for drawing under it as a shadow.
     */
    public static final Bitmap makeShadow( final Bitmap img )
    {
        final int iw = img.getWidth( );
        final int ih = img.getHeight( );
        final int[] shadow = new int[iw * ih];
        int i = 0;
        for ( int y = 0; y < ih; y++ )
        {
            for ( int x = 0; x < iw; x++ )
            {
                int co = img.getPixel( x, y );
                // Only a pixel whose ARGB value is exactly 0 stays transparent; any other pixel,
                // even a fully transparent one with colour bits set, gets shadow.
                if ( co != 0 )
                {
                    // i advances once per pixel in row-major order, which is the layout
                    // createBitmap expects for a stride equal to the width.
                    shadow[i++] = 0x88000000;
                }
                else
                {
                    i++;
                }
            }
        }
        return Bitmap.createBitmap( shadow, iw, ih, Bitmap.Config.ARGB_8888 );
    }

    /**
     * Returns a grey copy of img with every pixel's HSV value either set to delta (absolute) or
     * moved by delta, keeping each pixel's alpha.
     */
    public static final Bitmap adjustBrightness( Bitmap img, float delta, boolean absolute )
    {
        final int w = img.getWidth( );
        final int h = img.getHeight( );
        final int[] pixels = new int[w * h];
        img.getPixels( pixels, 0, w, 0, 0, w, h );
        float[] hsv = new float[3];
        for ( int i = 0; i < pixels.length; i++ )
        {
            final int org = pixels[i];
            int a = org & 0xff000000;
            Color.colorToHSV( org, hsv );
            hsv[0] = hsv[0] + 0f;
            // Saturation is forced to 0, so every output pixel is a shade of grey.
            hsv[1] = 0f;
            // For example a value of 0.5 with delta 0.3 becomes 0.8 when relative, or 0.3 when
            // absolute.
            if ( absolute )
            {
                hsv[2] = delta;
            }
            else
            {
                hsv[2] = hsv[2] + delta;
            }

            if ( hsv[0] < 0.f )
            {
                hsv[0] = 0.f;
            }
            else if ( hsv[0] > 360.f )
            {
                hsv[0] = 360.f;
            }

            if ( hsv[1] < 0.f )
            {
                hsv[1] = 0.f;
            }
            else if ( hsv[1] > 1.f )
            {
                hsv[1] = 1.f;
            }

            // The value is clamped to 0..1, so a relative 0.5 + 0.7 gives 1.2 and ends as 1
            // (white).
            if ( hsv[2] < 0.f )
            {
                hsv[2] = 0.f;
            }
            else if ( hsv[2] > 1.f )
            {
                hsv[2] = 1.f;
            }
            // HSVToColor returns an opaque colour, so its alpha is masked off and the original
            // alpha put back.
            pixels[i] = ( a | ( Color.HSVToColor( hsv ) & 0x00ffffff ) );
        }
        final Bitmap bmp = Bitmap.createBitmap( pixels, w, h, Bitmap.Config.ARGB_8888 );
        return bmp;
    }

    /**
     * Posts the request and reads the answer's lines into one string; the reader and the client's
     * connections are closed whether or not the read succeeds.
     */
    private static String readAnswer( final HttpClient client, final HttpPost httpPost ) throws IOException
    {
        final StringBuilder builder = new StringBuilder( );
        try
        {
            final HttpResponse response = client.execute( httpPost );
            final BufferedReader r = new BufferedReader( new InputStreamReader( response.getEntity( ).getContent( ) ) );
            try
            {
                // readLine drops the line breaks, so a multi-line answer comes back as one joined
                // string.
                String line = r.readLine( );
                while ( line != null )
                {
                    builder.append( line );
                    line = r.readLine( );
                }
            }
            finally
            {
                r.close( );
            }
        }
        finally
        {
            client.getConnectionManager( ).shutdown( );
        }
        return builder.toString( );
    }

    /**
     * Returns the server's code as index and its message as name; url and priority are filled only
     * when the code is 1.
     */
    public static final RecordInfo requestReward( Context ctx, String key ) throws IOException
    {
        RecordInfo result = new RecordInfo( );
        int version;
        try
        {
            version = ctx.getPackageManager( ).getPackageInfo( ctx.getPackageName( ), 0 ).versionCode;
            // The plain text is key, then 0, then the app's version code, joined with '&' before
            // encryption.
            final String param = DesEncryptor.encrypt( key + "&0&" + version );
            final String url = serverUrl( ) + "sanguokill/app/reward.action?params=" + param;
            final HttpPost httpPost = new HttpPost( url );
            final HttpClient client = HttpClientFactory.create( ctx );
            final JSONObject json = new JSONObject( readAnswer( client, httpPost ) );
            result.index = JsonUtils.getInt( json, "code", -1 );
            result.name = JsonUtils.getString( json, "message", "" );
            // With any other code, url and priority keep whatever the new RecordInfo set, and the
            // datas array is not read.
            if ( result.index == 1 )
            {
                final JSONArray datas = JsonUtils.getJsonArray( json, "datas" );
                // A code of 1 with an empty datas array makes getJSONObject(0) throw, which then
                // reaches the caller.
                final JSONObject data = datas.getJSONObject( 0 );
                result.url = JsonUtils.getString( data, "description", "" );
                result.priority = JsonUtils.getInt( data, "value", 0 );
            }
        }
        catch ( Throwable t )
        {
            // failures reach the caller unchanged, checked ones included
            throw sneakyThrow( t );
        }
        return result;
    }

    /**
     * Returns null when no update is offered (code other than 0) or when any exception occurs;
     * exceptions are printed, not thrown.
     */
    public static final AppInfo checkUpdate( Context ctx )
    {
        AppInfo updateInfo = null;

        try
        {
            int version = ctx.getPackageManager( ).getPackageInfo( ctx.getPackageName( ), 0 ).versionCode;
            final HttpPost httpPost = new HttpPost( serverUrl( ) + "ebook/update/checkAppUpdate.action" );
            final List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>( );
            params.add( new BasicNameValuePair( "versionCode", String.valueOf( version ) ) );
            // The app code is sent as the fixed value 2, form-encoded next to the installed
            // version code.
            params.add( new BasicNameValuePair( "appCode", String.valueOf( 2 ) ) );
            final HttpEntity entity = new UrlEncodedFormEntity( params, "UTF-8" );
            httpPost.setEntity( entity );
            final HttpClient client = HttpClientFactory.create( ctx );
            final JSONObject json = new JSONObject( readAnswer( client, httpPost ) );
            final int code = JsonUtils.getInt( json, "code", -1 );
            final String message = JsonUtils.getString( json, "message", "" );
            // This endpoint signals success with 0, while the reward endpoint uses 1.
            if ( code == 0 )
            {
                updateInfo = new AppInfo( );
                final JSONArray datas = json.getJSONArray( "datas" );
                final JSONObject data = (JSONObject) datas.get( 0 );
                // The JSON fields map onto AppInfo as versionCode to index, versionName to name,
                // description to iconUrl, updateLevel to size and downloadUrl to label.
                updateInfo.index = JsonUtils.getInt( data, "versionCode", 0 );
                updateInfo.name = JsonUtils.getString( data, "versionName", "" );
                updateInfo.iconUrl = JsonUtils.getString( data, "description", "" );
                updateInfo.size = JsonUtils.getInt( data, "updateLevel", 0 );
                updateInfo.label = JsonUtils.getString( data, "downloadUrl", "" );
            }

        }
        catch ( Exception e )
        {
            e.printStackTrace( );
        }
        return updateInfo;
    }

    /**
     * Writes n little-endian into b from offset, reversing bytesToInt: 0x1234 with length 2 gives
     * 0x34, then 0x12.
     */
    public static final void intToBytes( int n, byte[] b, int offset, int length )
    {
        int k = 0;
        for ( int i = 0; i < length; i++ )
        {
            // The unsigned shift with the 0xff mask yields each byte of n in turn, starting with
            // the lowest.
            b[i + offset] = (byte) ( ( n >>> k ) & 0xff );
            k += 8;
        }
    }

    /**
     * Sends a gold change for a user to the server; nothing is returned and any failure is only
     * printed.
     */
    public static final void reportGold( Context ctx, String userId, int delta, String reason )
    {
        try
        {
            int version = ctx.getPackageManager( ).getPackageInfo( ctx.getPackageName( ), 0 ).versionCode;
            final HttpPost httpPost = new HttpPost( serverUrl( ) + "sanguokill/app/getGold.action" );
            // The user id, delta, reason, 0 and version code are joined with '&' and encrypted
            // into a single form field.
            final String params = DesEncryptor.encrypt( userId + "&" + delta + "&" + reason + "&0&" + version );
            final List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>( );
            pairs.add( new BasicNameValuePair( "params", params ) );
            final HttpEntity entity = new UrlEncodedFormEntity( pairs, HTTP.UTF_8 );
            httpPost.setEntity( entity );
            final HttpClient client = HttpClientFactory.create( ctx );
            final HttpResponse response = client.execute( httpPost );
            // The answer is read to its end and then discarded; nothing in it changes what the
            // method does.
            final StringBuilder builder = new StringBuilder( );
            final BufferedReader r = new BufferedReader( new InputStreamReader( response.getEntity( ).getContent( ) ) );
            String line = r.readLine( );
            while ( line != null )
            {
                builder.append( line );
                line = r.readLine( );
            }
            r.close( );
        }
        catch ( Exception e )
        {
            e.printStackTrace( );
        }
    }

    /**
     * Makes 8 × length swaps of two randomly chosen positions, in place; an empty array makes no
     * draws, and a one-byte array is left as is.
     */
    public static final void shuffleBytes( byte[] b )
    {
        random.setSeed( random.nextLong( ) ^ System.currentTimeMillis( ) );
        // For example 5 bytes give 40 swap attempts.
        int times = b.length << 3;
        for ( int i = 0; i < times; i++ )
        {
            int n = random.nextInt( b.length );
            int k = random.nextInt( b.length );
            // Draws where both positions are the same still count toward the total but change
            // nothing.
            if ( n != k )
            {
                byte t = b[n];
                b[n] = b[k];
                b[k] = t;
            }
        }
    }

    /**
     * Same procedure as shuffleBytes, applied to ints: 8 × length random swaps in place.
     */
    public static final void shuffleInts( int[] b )
    {
        random.setSeed( random.nextLong( ) ^ System.currentTimeMillis( ) );
        int times = b.length << 3;
        for ( int i = 0; i < times; i++ )
        {
            int n = random.nextInt( b.length );
            int k = random.nextInt( b.length );
            if ( n != k )
            {
                int t = b[n];
                b[n] = b[k];
                b[k] = t;
            }
        }
    }

    /**
     * Needs a live GameActivity instance, since its resources and preferences are read without a
     * null check.
     */
    public static final boolean shouldShowGold( )
    {
        final GameActivity activity = GameActivity.getInstance( );
        final Resources resources = activity.getResources( );
        // A resource value of "true" turns the feature on without looking at preferences or the
        // network.
        final String alwayShowGold = resources.getString( R.string.show_score );
        if ( "true".equals( alwayShowGold ) )
        {
            return true;
        }
        final SharedPreferences sp = activity.getSharedPreferences( "scoreManager", 0 );
        // Once "showGold" has been stored as true, every later call returns true here without
        // asking the online setting again.
        boolean b = sp.getBoolean( "showGold", false );
        if ( !b )
        {
            final String key = resources.getString( R.string.version_key );
            // online configuration value; once "true" it is remembered locally
            final String value = com.umeng.a.a_2.b( activity, key );
            if ( value != null && value.length( ) > 0 )
            {
                if ( "true".equals( value ) )
                {
                    final SharedPreferences.Editor editor = sp.edit( );
                    editor.putBoolean( "showGold", true );
                    editor.commit( );
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
        return b;
    }

    /**
     * Both edges count as inside, so x0 = 10 with w = 5 accepts x from 10 through 15.
     */
    public static final boolean inRect( int x0, int y0, int w, int h, int x, int y )
    {
        if ( x >= x0 && x <= ( x0 + w ) && y >= y0 && y <= ( y0 + h ) )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    // text in [brackets] becomes a yellow segment, the rest white
    public static final ImageRef[] parseSegments( String txt, TextStyle style )
    {
        // For example "ab[cd]e" yields "ab" in white, "cd" in yellow, "e" in white.
        char[] chars = new char[txt.length( )];
        for ( int i = 0; i < chars.length; i++ )
        {
            chars[i] = txt.charAt( i );
        }

        int index, start;
        index = start = 0;
        List<ImageRef> refs = new ArrayList<ImageRef>( );
        // The do-while below reads chars[0] before testing the length, so empty text must return
        // here.
        if ( chars.length == 0 )
        {
            return new ImageRef[0];
        }
        do
        {
            // Any '[' closes the white text before it; a '[' found while scanning for ']' is kept
            // as part of the yellow text.
            if ( chars[index] == '[' )
            {
                if ( start != index )
                {
                    refs.add( new ImageRef( txt.substring( start, index ), Color.WHITE, style ) );
                }
                index++;
                start = index;
                // Without a closing ']' the yellow segment runs to the end of the text.
                while ( index < chars.length && chars[index] != ']' )
                {
                    index++;
                }
                int end = index;
                // Empty brackets "[]" produce no segment.
                if ( end > start )
                {
                    refs.add( new ImageRef( txt.substring( start, end ), Color.YELLOW, style ) );
                }
                // Steps past the ']', or one past the end when none was found; the loop test then
                // stops either way.
                index++;
                start = index;
            }
            else
            {
                index++;
            }
        }
        while ( index < chars.length );
        // Adds the white text after the last bracket, if there is any.
        if ( index > start )
        {
            refs.add( new ImageRef( txt.substring( start, index ), Color.WHITE, style ) );
        }
        ImageRef[] rf = new ImageRef[refs.size( )];
        for ( int i = 0; i < rf.length; i++ )
        {
            rf[i] = refs.get( i );
        }
        return rf;
    }

    /**
     * Each character is measured on its own, and a line breaks before the character that pushes it
     * over its budget. The first line uses firstLineWidth and also lineWidth; later lines use
     * lineWidth. For example, with each character 10 wide, firstLineWidth 25 and lineWidth 35,
     * "abcdef" gives "ab", "cd", "ef".
     */
    public static final String[] wrapText( String rawText, int firstLineWidth, int lineWidth, TextStyle style )
    {
        String[] chars = new String[rawText.length( )];
        for ( int i = 0; i < chars.length; i++ )
        {
            chars[i] = rawText.substring( i, i + 1 );
        }
        List<String> lines = new ArrayList<String>( rawText.length( ) );
        int lineStart = 0;
        int currLineWidth = 0;
        int currlineCount = 1;

        // after a break the same character is measured again for the new line, unless that
        // character alone is too wide for a line; the first line may be left empty
        int i = 0;
        while ( i < rawText.length( ) )
        {
            currLineWidth += style.measureWidth( chars[i] );
            if ( i != chars.length - 1 )
            {
                // When the limit is crossed before the last character, i is not advanced, so the
                // line ends just before character i and that character starts the next line.
                if ( ( currlineCount == 1 && currLineWidth > firstLineWidth ) || currLineWidth > lineWidth )
                {
                    // A single character too wide for a later line is put on a line by itself so
                    // the loop moves on.
                    if ( i == lineStart && currlineCount > 1 )
                    {
                        i++;
                    }
                    lines.add( rawText.substring( lineStart, i ) );
                    currLineWidth = 0;
                    currlineCount++;
                    lineStart = i;
                }
                else
                {
                    i++;
                }
            }
            else
            {
                // Only reached for the last character; if it still fits, the rest of the text
                // becomes the final line and the loop ends.
                if ( ( currlineCount == 1 && currLineWidth > firstLineWidth ) || currLineWidth > lineWidth )
                {
                    // When the last character overflows, the break moves back one, so the last two
                    // characters go to the next line together; in the example "cdef" hits 40 at
                    // 'f', so 'e' moves down with it.
                    if ( i - 1 > lineStart || currlineCount == 1 && i > lineStart )
                    {
                        i--;
                    }
                    else if ( i == lineStart )
                    {
                        // A last character that is too wide alone is placed on its own line, which
                        // ends the loop.
                        i++;
                    }
                    lines.add( rawText.substring( lineStart, i ) );
                    currLineWidth = 0;
                    currlineCount++;
                    lineStart = i;
                }
                else
                {
                    lines.add( rawText.substring( lineStart, rawText.length( ) ) );
                    break;
                }
            }
        }
        String[] lines2 = new String[lines.size( )];
        for ( int j = 0; j < lines2.length; j++ )
        {
            lines2[j] = lines.get( j );
        }
        return lines2;
    }

    /**
     * Works like wrapText with one width for every line, except that each '\n' forces a break. For
     * example "ab\ncd" gives "ab" and "cd" when both fit.
     */
    public static final String[] wrapTextByLines( String rawText, int lineWidth, TextStyle style )
    {
        String[] chars = new String[rawText.length( )];
        for ( int i = 0; i < chars.length; i++ )
        {
            chars[i] = rawText.substring( i, i + 1 );
        }
        List<String> lines = new ArrayList<String>( rawText.length( ) );
        int lineStart = 0;
        int currLineWidth = 0;
        int i = 0;
        while ( i < rawText.length( ) )
        {
            // A newline ends the current line and is not included in any line or measured; a
            // trailing '\n' adds no empty line after it.
            if ( rawText.charAt( i ) == '\n' )
            {
                lines.add( rawText.substring( lineStart, i ) );
                lineStart = i + 1;
                i++;
                currLineWidth = 0;
                continue;
            }
            currLineWidth += style.measureWidth( chars[i] );
            if ( i != rawText.length( ) - 1 )
            {
                if ( currLineWidth > lineWidth )
                {
                    // A single character too wide for a line is given a line of its own so the
                    // loop always advances.
                    if ( i == lineStart )
                    {
                        i++;
                    }
                    lines.add( rawText.substring( lineStart, i ) );
                    lineStart = i;
                    currLineWidth = 0;
                }
                else
                {
                    i++;
                }
            }
            else
            {
                if ( currLineWidth > lineWidth )
                {
                    // With two or more characters before the overflowing last one, the last two
                    // move to a new line; with exactly one, that one stays and only the last
                    // character moves.
                    if ( i - 1 > lineStart )
                    {
                        i--;
                    }
                    else if ( i == lineStart )
                    {
                        i++;
                    }
                    lines.add( rawText.substring( lineStart, i ) );
                    lineStart = i;
                    currLineWidth = 0;
                }
                else
                {
                    lines.add( rawText.substring( lineStart, rawText.length( ) ) );
                    break;
                }
            }

        }
        String[] lines2 = new String[lines.size( )];
        for ( int j = 0; j < lines2.length; j++ )
        {
            lines2[j] = lines.get( j );
        }
        return lines2;
    }

    /**
     * Sorts b in place, ascending by signed value, and returns the same array; a byte such as 0x80
     * (-128) sorts before 0.
     */
    public static final byte[] sortBytes( byte[] b )
    {
        boolean sorted;
        // Each pass moves the largest remaining byte to the end of the range it scans, and the
        // loop stops after the first pass that makes no swap.
        for ( int i = b.length; i >= 0; i-- )
        {
            sorted = true;
            for ( int j = 1; j < i; j++ )
            {
                if ( b[j] < b[j - 1] )
                {
                    sorted = false;
                    final byte temp = b[j - 1];
                    b[j - 1] = b[j];
                    b[j] = temp;
                }
            }
            if ( sorted )
            {
                break;
            }
        }
        return b;
    }

    /**
     * Base URL of the game's web server, ending in '/'. The system property gameserver.url
     * overrides the built-in host, so runs and tests can point the game at another server.
     */
    public static final String serverUrl( )
    {
        return System.getProperty( "gameserver.url", "http://www.gameserver.example:9090/" );
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
    {
        // The cast to T is erased at run time, so it never fails and the original throwable
        // propagates unchanged; the RuntimeException return type only lets callers write throw
        // before the call.
        throw (T) thrown;
    }
}
