package uk.co.braleria.commander;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.logging.Logger;

/**
 * Uses 1000 rather than 1024 as the cuttoff between bytes and kilobytes,
 * and similarly for megabytes and gigabytes.
 * At most one decimal place is shown, ie 1.1k
 *
 */
public class NumberFormatter {

  public static final Logger log = Logger.getLogger(NumberFormatter.class.getName());

  private final NumberFormat nf = new DecimalFormat("##########.#");

  private float round(long l, float f) {
      BigDecimal bd = new BigDecimal(l/f);
      bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
      return bd.floatValue();
  }

  public String formatBytes(long l) {
    if (l < 1000L) return String.valueOf(l);
    if (l < 1000000L) {
        float f = round(l, 1000f);
        return (nf.format(f)) + "k";
    }
    if (l < 1000000000L) {
        float f = round(l, 1000000f);
        return (nf.format(f)) + "M";
    }
    float f = round(l, 1000000000f);
    return (nf.format(f)) + "G";
  }

}
