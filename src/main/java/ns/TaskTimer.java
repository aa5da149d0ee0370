/*
 * Measures wall-clock time from construction, either up to a recorded stop or up to now, and
 * formats millisecond counts as readable text. formatMillis picks a unit by magnitude, then divide
 * and getMantissaString render the quotient with at most two decimals, dropping trailing zeros.
 */
package ns;

import java.io.Serializable;

public class TaskTimer implements Serializable
{
    public long getStartTime()
    {
        return startTime;
    }

    public void stop()
    {
        stopTime = System.currentTimeMillis();
    }

    public String toString()
    {
        return getTimeTakenPrintout();
    }

    public String stopString()
    {
        stop();
        return toString();
    }

    public String timeTakenSoFar()
    {
        long l = System.currentTimeMillis();
        long t = l - startTime;
        return formatMillis(t);
    }

    private String getTimeTakenPrintout()
    {
        long t = stopTime - startTime;
        return formatMillis(t);
    }

    public String formatMillis(long t)
    {
        if ( t < 1000 )
        {
            return t + "ms";
        }
        else if ( t < 60 * 1000 ) // less than a minute, use secs
        {
            return divide(t, 1000, 2) + "secs";
        }
        else if ( t < 100 * 60 * 1000 ) // up to 100 mins use mins
        {
            // For example, 90000 ms is at least a minute but under 100 minutes, so divide(90000,
            // 60000, 2) gives 150, which is shown as 1.5mins.
            return divide(t, 60 * 1000, 2) + "mins";
        }
        else
        {
            // just use hours
            return divide(t, 60 * 60 * 1000, 2) + "hours";
        }
    }

    private long pow( long number, int power )
    {
        long result = 1;
        for ( int i=0; i<power; i++)
        {
            result = result * number;
        }
        return result;
    }

    private String divide( long numerator, long denominator, int dps )
    {
        long multiple = pow(10, dps);
        // Scaling by 10^dps before dividing keeps dps decimal digits in integer arithmetic: 1234
        // ms over 1000 gives 123, which splits into 1 and remainder 23, shown as 1.23.
        long l = numerator * multiple / denominator;
        return String.valueOf( l / multiple) + getMantissaString( String.valueOf( l % multiple ), dps );
    }

    private String getMantissaString( String s, int dps)
    {
        // restore leading zeros, so 5 hundredths is '05' not '5'
        while ( s.length() < dps )
        {
            s = "0" + s;
        }
        if ( s.length() > dps )
        {
             // trim to max digits of precision
            s = s.substring( 0, dps );
        }
        // lose trailing zeros
        while ( s.endsWith( "0" ) && s.length() > 0 )
        {
            s = s.substring( 0, s.length() - 1);
        }
        // An all-zero fraction leaves nothing here, so whole values print without a point; for
        // example, 2000 ms gives 2secs.
        if ( s.length() == 0 ) return "";
        else return "." + s;
    }

    private long startTime = System.currentTimeMillis();
    private long stopTime;

    private static final long serialVersionUID=1;
}
