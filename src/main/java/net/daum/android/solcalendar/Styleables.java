package net.daum.android.solcalendar;

/**
 * The attribute sets the later-version views read, by the names they use. Each is the aapt set
 * of res/values/attrs.xml; the views read them by index, in the order declared there.
 */
public final class Styleables {

    public static final int[] CustomRadioButtonField = R.styleable.CustomRadioButtonField;
    public static final int[] ShareBar = R.styleable.ShareBar;
    public static final int[] SpecialPreference = R.styleable.SpecialPreference;
    public static final int[] MaxLengthScrollView = R.styleable.MaxLengthScrollView;
    public static final int[] DistributedLayout = R.styleable.DistributedLayout;
    public static final int[] ImageTextViewStyle = R.styleable.ImageTextViewStyle;
    public static final int[] MarkerViewStyle = R.styleable.MarkerViewStyle;
    public static final int[] FoldingLayoutStyle = R.styleable.FoldingLayoutStyle;
    public static final int[] WeatherTimelineView = R.styleable.WeatherTimelineView;

    private Styleables() {
    }
}
