package ns;

import java.io.Serializable;

/**temporary holder for timing tasks
<P>
Usage - create. if you want to print the time taken, use <code>timer.stopString()</code>, or if you want to print it now print <code>timer.toString()</code><br>
*/
public class TaskTimer implements Serializable
	{
	private static final long serialVersionUID = 1L;
	/**start time*/
	private long startTime = System.currentTimeMillis();
	/**stop time*/
	private long stopTime;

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
	
	private String getTimeTakenPrintout()
		{
		long t = stopTime - startTime;
		return formatMillis(t);
		}
	
	public String formatMillis(long t)
		{
		if (t < 1000)
			{
			return t + "ms";
			}
		if (t < 60 * 1000)
			{
			return divide(t, 1000, 2) + "secs";
			}
		if (t < 100 * 60 * 1000)
			{
			return divide(t, 60 * 1000, 2) + "mins";
			}
		return divide(t, 60 * 60 * 1000, 2) + "hours";
		}
	
	/**
	pow without speed optimisation
	*/
	private long pow(long number, int power)
		{
		long result = 1;
		for (int i = 0; i < power; i++)
			{
			result = result * number;
			}
		return result;
		}
	
	private String divide(long numerator, long denominator, int dps)
		{
		long multiple = pow((long)10, dps);
		long l = (numerator * multiple) / denominator;
		return l / multiple + getMantissaString(l % multiple + "", dps);
		}
	
	private String getMantissaString(String s, int dps)
		{
		// restore the leading zeros of the fractional digits
		while (s.length() < dps)
			{
			s = "0" + s;
			}
		if (s.length() > dps)
			{
			s = s.substring(0, dps);
			}
		while (s.endsWith("0") && s.length() > 0)
			{
			s = s.substring(0, s.length() - 1);
			}
		if (s.length() == 0)
			{
			return "";
			}
		return "." + s;
		}
	}
