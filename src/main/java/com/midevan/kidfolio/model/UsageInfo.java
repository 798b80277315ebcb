/*
 * Holds a user's storage plan, subscription end date and byte usage, built from JSON through
 * JsonBeanUtils. From these it derives the usage ratio, free space, days left and rough media
 * counts. getSpaceAvailable clamps at zero and feeds all three getApprox estimates.
 */
package com.midevan.kidfolio.model;

import com.midevan.community.util.JsonBeanUtils;
import com.midevan.community.util.SlipDateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bean that represents a user usage summary
 */
public class UsageInfo {

    /**
     * Average sizes in bytes: 10 MB per video, 200 KB per photo and 2 MB per audio clip.
     */
    private static final long AVG_VIDEO_SIZE = 10 * 1024 * 1024;
    private static final long AVG_PHOTO_SIZE = 200 * 1024;
    private static final long AVG_AUDIO_SIZE = 2 * 1024 * 1024;
    private static final long KB = 1024;
    private static final long MB = 1024 * KB;

    private static final String PLAN_PRO = "pro";

    String plan;
    Date subscriptionEndDate;
    long usageAmount;
    long usageLimit;

    public static UsageInfo fromJSONObject(JSONObject jsonObj) {
        return (UsageInfo) JsonBeanUtils.convertJSONObjectToBean(jsonObj, UsageInfo.class);
    }

    public String getPlan() {
        return plan;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public Date getSubscriptionEndDate() {
        return subscriptionEndDate;
    }

    public void setSubscriptionEndDate(Date subscriptionEndDate) {
        this.subscriptionEndDate = subscriptionEndDate;
    }

    public long getUsageAmount() {
        return usageAmount;
    }

    public void setusageAmount(long usageAmount) {
        this.usageAmount = usageAmount;
    }

    public long getUsageLimit() {
        return usageLimit;
    }

    public void setUsageLimit(long usageLimit) {
        this.usageLimit = usageLimit;
    }

    /**
     * The limit 1073741824 equals 1024 * MB, and the outer usage_info wrapper is handed to
     * fromJSONObject as it is.
     */
    private static final String FREE_SUB_VALUES = "{\"usage_info\":{\"plan\":\"Free\",\"subscription_end_date\":null,\"usage_amount\":0,\"usage_limit\":1073741824}}";

    public static UsageInfo getFreeSubValues() throws JSONException {
        return fromJSONObject(new JSONObject(FREE_SUB_VALUES));
    }

    public float getUsageRatio() {
        // Casting to float avoids integer division, so 536870912 used of 1073741824 gives 0.5.
        // Usage above the limit clamps to 1.0, and so does any usage over a zero limit, since that
        // gives Infinity. Zero over zero gives NaN, which fails the comparison and is returned.
        float ratio = ((float)this.usageAmount / (float)this.usageLimit);
        if(ratio > 1.0f) {
            ratio = 1.0f;
        }
        return ratio;
    }

    public long getTotalStorageAllowance() {
        return this.usageLimit;
    }

    public long getSpaceUsed() {
        return this.usageAmount;
    }

    public long getSpaceAvailable() {
        long remaining = this.usageLimit - this.usageAmount;
        if(remaining < 0) {
            remaining = 0;
        }
        return remaining;
    }

    public long getDaysRemaining() {
        // Returns -1 when there is no end date and 0 once the date has passed; otherwise
        // SlipDateUtils supplies the day count.
        if(subscriptionEndDate == null) {
            return -1;
        }
        Date today = new Date();
        if(subscriptionEndDate.before(today)) {
            return 0;
        }
        return SlipDateUtils.differenceInDaysBetweenDates(today, subscriptionEndDate);
    }

    public long getApproxPhoto() {
        // Integer division truncates, so 1073741824 free bytes give 5242 photos, 102 videos and
        // 512 audio clips.
        return getSpaceAvailable() / AVG_PHOTO_SIZE;
    }

    public long getApproxVideo() {
        return getSpaceAvailable() / AVG_VIDEO_SIZE;
    }

    public long getApproxAudio() {
        return getSpaceAvailable() / AVG_AUDIO_SIZE;
    }

    public boolean isPlanPro() {
        // The comparison is case-sensitive and tolerates null, so the free plan's "Free" and a
        // null plan both give false.
        return PLAN_PRO.equals(getPlan());
    }

    @Override
    public String toString() {
        String s = this.getClass().getSimpleName();
        s+=" plan:"+getPlan();
        if(getSubscriptionEndDate() != null) {
            s+=" "+getSubscriptionEndDate();
        }
        return s;
    }
}
