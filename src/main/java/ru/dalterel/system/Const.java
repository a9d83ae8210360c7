/*
 * Holds the app's fixed configuration values in one class: audio stream addresses at several
 * bitrates, a music stream, a video playlist address, view tag keys, phone numbers for SMS and
 * calls, and social and email contacts.
 */
package ru.dalterel.system;

import ru.dalterel.R;

/**
 * Shared constants. The three TAG_ fields are drawable resource ids from R, used as view tag keys.
 */
public class Const {
    /**
     * The boolean and String fields here are compile-time constants, so Java inlines them into
     * every class that reads them, and changing one needs those classes recompiled.
     */
    public static final boolean GCM_ACTIVATE = true;

    public static final String AUDIO_STREAM = "http://media.radio-station.example:8000/rufm.mp3";
    public static final String AUDIO_STREAM_16 = "http://media.radio-station.example:8000/ru16.mp3"; // 16
    public static final String AUDIO_STREAM_32 = "http://media.radio-station.example:8000/ru32.mp3";  // 32
    public static final String AUDIO_STREAM_64 = "http://media.radio-station.example:8000/ru64.mp3";  // 64

    public static final String AUDIO_NATIVE_STREAM_MUSIC = "http://video.radio-station.example:8000/rufm_m.mp3";
    public static final String AUDIO_STREAM_MUSIC = "http://media.music-stream.example:8000/radio.mp3";
    public static final String VIDEO_STREAM_LIST = "http://video.radio-station.example/rufm.m3u8";
    public static final int TAG_IS_NEWS = R.drawable.star_red;
    public static final int TAG_ID = R.drawable.star_gray;
    public static final int TAG_SHARE_TEXT = R.drawable.sharing_gray;
    public static final String SMS_PHONE = "+70000000001";
    public static final String CALL_PHONE = "+70000000000.";

    public static final String URL_VKONTAKTE = "http://vk.com/exampleradio";
    public static final String URL_TWITTER = "https://twitter.com/exampleradio";
    public static final String URL_FACEBOOK = "https://www.facebook.com/exampleradio";
    public static final String URL_INSTAGRAM = "http://instagram.com/exampleradio";
    public static final String URL_EMAIL = "info@radio-station.example";

}
