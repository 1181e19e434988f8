/*
 * Builds display strings about the current license session from token data, license data and the
 * last refresh time. Epoch-second values are shown as local date or date-time strings, and time
 * spans are turned into minutes or day, hour and minute parts that fill localized templates from
 * the resource bundle. Token and license data must be set through the update methods before the
 * public getters run, since those getters call methods on them directly.
 */
package com.ti.et.phoenix.license.model;

import com.ti.et.phoenix.license.config.LicenseConfig;
import com.ti.et.phoenix.license.config.TILicenseResourceBundle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;

public class EntitlementInformation {
	private static final int SECONDS_TO_DAYS = 60 * 60 * 24;
    private static final int SECONDS_TO_HRS = 60 * 60;
    private static final int SECONDS_TO_MINUTES = 60;

	private AuthTokenData tokenData;
	private LicenseData licenseData;

	/**
	 * Both formatters use the default locale and the JVM default time zone, and each instance
	 * belongs to this object.
	 */
	private final SimpleDateFormat entFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	private final SimpleDateFormat entDevFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

	private Instant lastRefresh;

    /**
     * Every remaining-time figure is measured from this value, so overriding it fixes the clock
     * that getSessionRemainingTime uses.
     */
    Instant getCurrentInstant() {
        return Instant.now();
    }

	void updateAuthTokenData(AuthTokenData token) {
	    this.tokenData = token;
	}

	void updateLicenseData(LicenseData license) {
	    this.licenseData = license;
	}

	public void setLastRefresh(Instant lastRefresh) {
        this.lastRefresh = lastRefresh;
	}

    /**
     * Zero or negative input gives an empty string instead of a 1970 date; getFullDateTime below
     * follows the same rule.
     */
    String getFormattedDate(long epochSeconds) {
        String formattedDate = "";
        if (epochSeconds > 0) {
            Date d = Date.from(Instant.ofEpochSecond(epochSeconds));
            formattedDate = entFormat.format(d);
        }
        return formattedDate;
   }

    String getFullDateTime(long epochSeconds) {
        String formattedDate = "";
        if (epochSeconds > 0) {
            Date d = Date.from(Instant.ofEpochSecond(epochSeconds));
            formattedDate = entDevFormat.format(d);
        }
        return formattedDate;
   }

    /**
     * Returns -1 when the refresh time is not after the start. Otherwise the gap is rounded up to
     * three decimals, so 100 seconds gives 1.6666 minutes, then 1.667.
     */
    double calculateRefreshPeriodInMinutes(long refreshSeconds, long startSeconds) {
        double refreshMinutes = -1;
        if (refreshSeconds > startSeconds) {
            refreshMinutes = new BigDecimal((refreshSeconds - startSeconds) / (double) SECONDS_TO_MINUTES)
                    .setScale(3, RoundingMode.UP)
                    .doubleValue();
        }
        return refreshMinutes;
    }

    /**
     * Splits the time left into whole days, hours and minutes, and leftover seconds are dropped.
     * For example, 90061 seconds gives 1 day with 3661 left, then 1 hour with 61 left, then 1
     * minute, so the result is [1, 1, 1]. A missing expiry, a null instant or a past expiry gives
     * [0, 0, 0].
     */
    int[] calculateSessionRemainingTime(long expireEpochSeconds, Instant now) {
        int[] remaining = new int[3];

        if (expireEpochSeconds > 0 && now != null) {
            long days = 0,
                 hours = 0,
                 minutes = 0,
                 seconds = 0;
            long expiresMinusNow = expireEpochSeconds - now.getEpochSecond();
            if (expiresMinusNow > 0) {
                days = Math.floorDiv(expiresMinusNow, SECONDS_TO_DAYS);
                seconds = expiresMinusNow % SECONDS_TO_DAYS; // Overflow or residual
                hours = Math.floorDiv(seconds, SECONDS_TO_HRS);
                seconds = seconds % SECONDS_TO_HRS; // Overflow
                minutes = Math.floorDiv(seconds, SECONDS_TO_MINUTES);
                seconds = seconds % SECONDS_TO_MINUTES; // Overflow
                remaining[0] = (int) days;
                remaining[1] = (int) hours;
                remaining[2] = (int) minutes;
            }
        }
        return remaining;
    }

    public String getAccount() {
		// A null email is shown as an empty string.
		return (tokenData.getEmail() != null) ? tokenData.getEmail() : "";
	}

	public String getSubscriptionExpirationDate() {
		return getFormattedDate(licenseData.getIBE());
	}

	public String getSessionRemainingTime() {
        String expirationText = TILicenseResourceBundle.BUNDLE.getString("entitlement.session.expiration");
        int[] remainingTime = calculateSessionRemainingTime(licenseData.getEXP(), getCurrentInstant());
        // The template receives days, hours and minutes as arguments 0, 1 and 2.
        return MessageFormat.format(expirationText, remainingTime[0], remainingTime[1], remainingTime[2]);

	}

	public String getServerInformation() {
	    return LicenseConfig.getInstance().getEnvironmentURL();
	}

	public String getSubscriptionStartDateTime() {
        return getFullDateTime(licenseData.getIBB());
	}

    public String getSessionStartDateTime() {
        return getFullDateTime(licenseData.getIAT());
    }

    public String getHardwareID() {
        return LicenseConfig.getInstance().getHardwareID().getHWIDString();
    }

    public String getRefreshPeriodInMinutes() {
        String refreshPeriodText = TILicenseResourceBundle.BUNDLE.getString("entitlement.refreshPeriod.minutes");
        double refreshPeriod = calculateRefreshPeriodInMinutes(licenseData.getRFR(), licenseData.getIAT());
        return MessageFormat.format(refreshPeriodText, refreshPeriod);
    }

    public String getLastRefreshDateTime() {
        // If no refresh has been recorded, 0 is passed, which formats as an empty string.
        return getFullDateTime(lastRefresh != null ? lastRefresh.getEpochSecond() : 0);
    }

    public String getAcessTokenExpirationDateTime() {
        // The sum is formatted as epoch seconds, so both token values must be in seconds.
        return getFullDateTime(tokenData.getExpiresIn() + tokenData.getIssuedAt());
    }
}
