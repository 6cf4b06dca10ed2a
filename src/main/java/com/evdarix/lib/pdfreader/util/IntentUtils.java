/*
 * Holds a tablet check and a parser that turns a mailto string into an ACTION_SENDTO intent, with
 * recipients, subject and body as extras.
 */
package com.evdarix.lib.pdfreader.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class IntentUtils
{
    public static boolean isTablet( @NonNull final Context context )
    {
        // The comparison is strictly greater, so a smallest width of exactly 600dp does not count
        // as a tablet.
        return context.getResources().getConfiguration().smallestScreenWidthDp > 600;
    }

    public static Intent createMailIntent( String uri ) throws UnsupportedEncodingException
    {
        String[] to = null;
        String[] cc = null;
        String[] bcc = null;
        String subject = null;
        String body = null;

        // Only the first mailto: prefix is removed, in any letter case.
        uri = uri.replaceFirst( "(?i)mailto:", "" );

        String[] parameters = uri.split( "&" );

        // The query is parsed only when the string contains at least one '&'. Otherwise the whole
        // rest, including any '?' part, is split on commas into recipients.
        if ( parameters.length >= 2 )
        {
            String[] email = parameters[ 0 ].split( "\\?" );

            if ( email.length > 0 )
            {
                to = email[ 0 ].split( "," );
            }

            if ( email.length > 1 )
            {
                email[ 1 ] = email[ 1 ].replaceFirst( "cc=", "" );
                cc = email[ 1 ].split( "," );
            }

            for ( int i = 1; i < parameters.length; i++ )
            {
                String[] param = parameters[ i ].split( "=" );

                // Pairs that do not split into exactly two pieces, such as a value that contains
                // '=', are skipped. Keys are matched case-sensitively.
                if ( param.length == 2 )
                {
                    final String value = URLDecoder.decode( param[ 1 ], "UTF-8" );

                    switch ( param[ 0 ] )
                    {
                        case "subject":
                            subject = value;
                            break;
                        case "body":
                            body = value;
                            break;
                        case "bcc":
                            bcc = value.split( "," );
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        else
        {
            to = uri.split( "," );
        }

        final Intent mailIntent = new Intent( Intent.ACTION_SENDTO );
        // The data holds only the scheme; the addresses are carried in the extras.
        mailIntent.setData( Uri.parse( "mailto:" ) );

        if ( to != null && to.length > 0 )
        {
            mailIntent.putExtra( Intent.EXTRA_EMAIL, to );
        }

        if ( cc != null && cc.length > 0 )
        {
            mailIntent.putExtra( Intent.EXTRA_CC, cc );
        }

        if ( bcc != null && bcc.length > 0 )
        {
            mailIntent.putExtra( Intent.EXTRA_BCC, bcc );
        }

        if ( subject != null )
        {
            mailIntent.putExtra( Intent.EXTRA_SUBJECT, subject );
        }

        if ( body != null )
        {
            mailIntent.putExtra( Intent.EXTRA_TEXT, body );
        }

        return mailIntent;
    }
}
