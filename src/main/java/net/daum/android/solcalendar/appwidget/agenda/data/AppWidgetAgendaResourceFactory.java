/*
 * Maps a numeric widget theme type to an object that supplies per-theme appearance values for the
 * agenda widget. createMonthlyWidgetResource picks one of four nested implementations of the
 * AppWidgetAgendaResource interface, and callers then read colours and other values from that
 * object. For types 0 to 3, the chosen class reports the same number back through getThemeType, so
 * the type survives a round trip through the object.
 */
package net.daum.android.solcalendar.appwidget.agenda.data;

import android.graphics.Color;

public class AppWidgetAgendaResourceFactory {

    /**
     * Types 0, 1, 2 and 3 select the black, white, yellow and blue classes. Any other value,
     * including negatives, falls back to the black class, so the result is never null. A new
     * object is built on every call and nothing is cached. Example: type 7 yields
     * AgendaWidgetResourceBlack, whose getThemeType returns 0, not 7.
     */
    public static AppWidgetAgendaResource createMonthlyWidgetResource(int type){
        AppWidgetAgendaResource resource;

        if(type == 0){
            resource =  new AgendaWidgetResourceBlack();
        }else if(type == 1){
            resource =  new AgendaWidgetResourceWhite();
        }else if(type == 2){
            resource =  new AgendaWidgetResourceYellow();
        }else if(type == 3){
            resource =  new AgendaWidgetResourceBlue();
        }else {
            resource = new AgendaWidgetResourceBlack();
        }
        return resource;
    }


    /**
     * This is the contract shared by the four theme classes below. getDefaultTextColor returns a
     * packed ARGB colour int, the same form as the android.graphics.Color constants, so it can be
     * passed straight to a text colour setter.
     */
    public static interface AppWidgetAgendaResource {

        /**
         * 테마에 따른 type반환
         */
        public int getThemeType();

        /**
         * 위젯 기본 글씨 색 반환
         */
        public int getDefaultTextColor();

        /**
         * 캘린더 요일 이미지 반환
         * @param type
         * 해당 요일을 알려줌 ex) 0 = 일요일, 1 = 월요일 ...
         */
        public int getDayResource(int type);


        /**
         * 현재 표시되는 달력과 비교해서 현재 달력과 day인지 여부를 체크하고 이에 해당되는 String 반환 ex) Jan = 1월..
         */
        public int getDateRessource(String day);

        /**
         * 화씨/섭씨 온도를 나타내는 이미지 반환
         */
        public int getCeliusResource();

        /**
         * 설정 이미지 반환
         */
        public int getSettingResource();
        /**
         * 글쓰기 이미지 반환
         */
        public int getWriteResource();


    }

    /**
     * Theme 0 is also the fallback for unknown types. It draws its default text in white.
     */
    public static class AgendaWidgetResourceBlack implements AppWidgetAgendaResource {

        @Override
        public int getThemeType() {
            return 0;
        }

        @Override
        public int getDefaultTextColor(){
            return Color.WHITE;
        }

        @Override
        public int getDayResource(int type)
        {
            return -1;
        }

        @Override
        public int getDateRessource(String day)
        {
            return -1;
        }

        @Override
        public int getCeliusResource() {
            return -1;
        }

        @Override
        public int getSettingResource() {
            return 0;
        }

        @Override
        public int getWriteResource() {
            return 0;
        }

    }

    /**
     * Theme 1 uses black default text, the inverse of theme 0.
     */
    public static class AgendaWidgetResourceWhite implements AppWidgetAgendaResource {

        @Override
        public int getThemeType() {
            return 1;
        }
        
        @Override
        public int getDefaultTextColor(){
        	return Color.BLACK;
        }

        @Override
        public int getDayResource(int type)
        {
            return -1;
        }
        
        @Override
        public int getDateRessource(String day)
        {
            return -1;
        }

        @Override
        public int getCeliusResource() {
            return -1;
        }

        @Override
        public int getSettingResource() {
            return 0;
        }

        @Override
        public int getWriteResource() {
            return 0;
        }

    }

    /**
     * Theme 2 uses a literal ARGB int for its text colour rather than a Color constant.
     */
    public static class AgendaWidgetResourceYellow implements AppWidgetAgendaResource {

        @Override
        public int getThemeType() {
            return 2;
        }

        @Override
        public int getDefaultTextColor(){
            // The leading 0xff byte is full alpha, so the text is drawn fully opaque.
            return 0xff927100;
        }

        @Override
        public int getDayResource(int type)
        {
            return -1;
        }

        @Override
        public int getDateRessource(String day)
        {
            return -1;
        }

        @Override
        public int getCeliusResource() {
            return -1;
        }

        @Override
        public int getSettingResource() {
            return 0;
        }

        @Override
        public int getWriteResource() {
            return 0;
        }

    }

    /**
     * Theme 3 is the highest type the factory maps. Like theme 2, it uses a literal, fully opaque
     * ARGB text colour.
     */
    public static class AgendaWidgetResourceBlue implements AppWidgetAgendaResource {

        @Override
        public int getThemeType() {
            return 3;
        }

        @Override
        public int getDefaultTextColor(){
            return 0xff1b607f;
        }

        @Override
        public int getDayResource(int type)
        {
            return -1;
        }

        @Override
        public int getDateRessource(String day)
        {
            return -1;
        }

        @Override
        public int getCeliusResource() {
            return -1;
        }

        @Override
        public int getSettingResource() {
            return 0;
        }

        @Override
        public int getWriteResource() {
            return 0;
        }

    }

}
