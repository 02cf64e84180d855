package net.daum.mf.common;

/**
 * 디버그, 릴리즈에 따른 빌드 설정을 갖는 클래스입니다.
 */
public final class BuildSettings {
    
    /**
     * Type codes for buildSettingType. They are only compared for equality, so the gaps between
     * the values carry no meaning.
     */
    public static final int BUILD_SETTINGS_TYPE_DEBUG         = 0;
    public static final int BUILD_SETTINGS_TYPE_RELEASE         = 100;
    public static final int BUILD_SETTINGS_TYPE_DISTRIBUTION = 200;
    
    /**
     * Volatile for the double-checked locking in getInstance(), so no thread sees a partly
     * constructed instance.
     */
    private static volatile BuildSettings instance = null;
    
    /**
     * 빌드 설정 종류를 나타내는 int 상태값으로 {@link #BUILD_SETTINGS_TYPE_DEBUG}, {@link #BUILD_SETTINGS_TYPE_RELEASE}, {@link #BUILD_SETTINGS_TYPE_DISTRIBUTION} 중 하나입니다. 
     */
    private int buildSettingType = BUILD_SETTINGS_TYPE_DISTRIBUTION;
    
    /**
     * 싱글톤 인스턴스 생성자입니다.
     */
    private BuildSettings() {
    }
    
    /**
     * 빌드 설정 정보를 담는 유일한 인스턴스를 반환합니다.
     * 
     * @return 빌드 설정 정보를 담는 유일한 인스턴스
     */
    public static BuildSettings getInstance() {
        if (instance == null) {
            synchronized (BuildSettings.class) {
                if (instance == null) {
                    instance = new BuildSettings();
                }
            }
        }
        return instance;
    }
    
    /**
     * Debug 타입의 빌드 설정인지 여부를 반환합니다.
     * 
     * @return Debug 타입의 빌드 설정이면 true, 아니면 false
     */
    public boolean isDebug() {
        return buildSettingType == BUILD_SETTINGS_TYPE_DEBUG;
    }
    
    /**
     * Release 타입의 빌드 설정인지 여부를 반환합니다.
     * 
     * @return Release 타입의 빌드 설정이면 true, 아니면 false
     */
    public boolean isRelease() {
        return buildSettingType == BUILD_SETTINGS_TYPE_RELEASE;
    }
    
    /**
     * Distribution 타입의 빌드 설정인지 여부를 반환합니다.
     * 
     * @return Distribution 타입의 빌드 설정이면 true, 아니면 false
     */
    public boolean isDistribution() {
        return buildSettingType == BUILD_SETTINGS_TYPE_DISTRIBUTION;
    }
    
    /**
     * 개발/테스트 용 타입의 빌드 설정인지 여부를 반환합니다.
     * 
     * @return 개발/테스트 용 타입의 빌드 설정이면 true, 아니면 false
     */
    public boolean isDev() {
        // True for debug, for release and for any value that is none of the three constants. Only
        // distribution, the initial value, gives false.
        return isDistribution() == false;
    }
    
    /**
     * 빌드 설정 타입을 반환합니다.
     * 
     * @return 빌드 설정 타입
     */
    public int getBuildSettingType() {
        return buildSettingType;
    }
    
    /**
     * 빌드 설정 타입을 설정합니다.
     * 
     * @param buildSettingType 빌드 설정 타입
     */
    public void setBuildSettingType(int buildSettingType) {
        // No range check, so any int is stored. A value outside the three constants makes
        // isDebug(), isRelease() and isDistribution() all false.
        this.buildSettingType = buildSettingType;
    }
    
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("build settings (");
        // Only the three known types get a name appended.
        if (isDebug()) {
            stringBuilder.append("Debug)");
        } else if (isRelease()) {
            stringBuilder.append("Release)");
        } else if (isDistribution()) {
            stringBuilder.append("Distribution)");
        }
        return stringBuilder.toString();
    }
}
