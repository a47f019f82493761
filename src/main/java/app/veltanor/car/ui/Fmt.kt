package app.veltanor.car.ui

import android.text.format.DateUtils

import app.veltanor.car.core.Bidi
import app.veltanor.car.core.HomeLogic

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DecimalStyle
import java.time.format.FormatStyle

import java.text.NumberFormat
import java.util.Locale

import kotlin.math.abs

/**
 * Locale-aware number and date formatting: NumberFormat in the default locale for numbers,
 * localized java.time formatters with the locale's decimal style for dates and times,
 * DateUtils / kurdishAgo for relative time.
 */
internal object Fmt {
  fun number(value: Double, maxFraction: Int = 0): String {
    // A new formatter is built on each call, so a changed default locale takes effect at once.
    val formatter = NumberFormat.getInstance(Locale.getDefault())
    formatter.maximumFractionDigits = maxFraction
    return formatter.format(value)
  }

  /** Compact 1.2K / 5.6M in the device locale, wrapped LTR. */
  fun compact(n: Double): String {
    // Checks use abs, so negatives compact too; 1_234_567 gives 1.23M in English.
    if (abs(n) >= 1_000_000) return Bidi.ltr("${compactCut(n / 1_000_000)}M")
    if (abs(n) >= 1_000) return Bidi.ltr("${compactCut(n / 1_000)}K")
    return number(n)
  }

  /** Year without grouping separators, in the device locale. */
  fun year(y: Int): String {
    val f = NumberFormat.getIntegerInstance(Locale.getDefault())
    // Without this, 2024 would print as 2,024 in locales that group digits.
    f.isGroupingUsed = false;
    return f.format(y)
  }

  /**
   * Fraction digits shrink as the value grows: 1.234 gives 1.23, 12.34 gives 12.3, and 123.4 gives
   * 123.
   */
  private fun compactCut(d: Double): String =
      number(d, if (abs(d) >= 100) 0 else if (abs(d) >= 10) 1 else 2);

  /** Relative "x ago"; for Kurdish (ckb) the text comes from [kurdishAgo]. */
  fun relative(iso: String?, now: Long = System.currentTimeMillis()): String? {
    val t = HomeLogic.epochMillis(iso)
    if (t != null) {
      // Future timestamps are clamped to now, so they read as zero elapsed.
      return if (Locale.getDefault().language == "ckb") kurdishAgo(now - Math.min(t, now))
      else DateUtils.getRelativeTimeSpanString(Math.min(t, now), now, DateUtils.MINUTE_IN_MILLIS).toString()
    } else return null
  }

  fun kurdishAgo(elapsedMs: Long): String {
    val min = elapsedMs / 60000;
    // Integer division means 90 minutes shows as 1 hour; under a minute shows as 1.
    return if (min < 60) "پێش ${Math.max(min, 1)} خولەک"
    else if (min < 1440) "پێش ${min / 60} کاتژمێر"
    else "پێش ${min / 1440} ڕۆژ";
  }

  /** True when [iso] is less than a minute older than [now]. */
  fun isJustNow(iso: String?, now: Long = System.currentTimeMillis()): Boolean {
    val t = HomeLogic.epochMillis(iso)
    // A future time gives a negative difference, so it also counts as just now.
    return t != null && now - t < 60000L
  }

  private fun formatter(style: FormatStyle, withTime: Boolean): DateTimeFormatter =
      DateTimeFormatter.ofLocalizedDate(style)
          .let {
            if (withTime) {
              // withTime replaces the date-only formatter outright, and the value from
              // ofLocalizedDate is dropped.
              DateTimeFormatter.ofLocalizedDateTime(style, FormatStyle.SHORT)
            } else {
              it
            }
          }
          .withLocale(Locale.getDefault())
          .withDecimalStyle(DecimalStyle.of(Locale.getDefault()));

  /** Date only, in the device locale; unparseable input is returned unchanged. */
  fun date(value: String?): String? =
      value?.let {
        try {
          // A plain date is tried first, then an instant converted to the local date.
          LocalDate.parse(it).format(formatter(FormatStyle.MEDIUM, false));
        } catch (e: Throwable) {
          try {
            Instant.parse(it)
                .atZone(ZoneId.systemDefault())
                .toLocalDate()
                .format(formatter(FormatStyle.MEDIUM, false));
          } catch (e: Throwable) {
            it;
          }
        }
      }

  /** Amount and currency joined by a space, wrapped LTR. */
  fun money(amount: Double?, currency: String?): String? =
      amount?.let { Bidi.ltr(listOfNotNull(number(it, 2), currency).joinToString(" ")) }

  fun time(iso: String?): String? =
      iso?.let {
        val locale = Locale.getDefault()
        try {
          Instant.parse(it)
              .atZone(ZoneId.systemDefault())
              .format(
                  DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
                      .withLocale(locale)
                      .withDecimalStyle(DecimalStyle.of(locale)),
              )
        } catch (e: Throwable) {
          // Unparseable input is shown as given.
          it
        }
      }

  /** Date with short time for an ISO instant; unparseable input is returned unchanged. */
  fun dateTime(iso: String?): String? =
      iso?.let {
        try {
          Instant.parse(it).atZone(ZoneId.systemDefault()).format(formatter(FormatStyle.MEDIUM, true));
        } catch (e: Throwable) {
          it;
        }
      }
}
