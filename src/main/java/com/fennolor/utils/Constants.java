/*
 * Holds shared export defaults and enums that map text codes from callers to typed values. Each
 * enum that takes a code fills a static HashMap once, when that enum class initialises, and its
 * lookup methods return null for any code not in the map. The bit rate is kept in kilobits per
 * second and converted to bits per second when read.
 */
package com.fennolor.utils;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class Constants {
    public static final int DEFAULT_EXPORT_WIDTH = 1280;
    public static final int DEFAULT_EXPORT_HEIGHT = 720;
    public static final int DEFAULT_BITRATE = 3000;
    public static final int LOWEST_BITRATE = 1200;
    /** 导出帧率 */
    public static final int DEFAULT_FRAME_RATE = 30;
    /** 音频声道数 */
    public static final int DEFAULT_AUDIO_CHANNEL_COUNT = 1;
    /** IFrame间隔 */
    public static final int DEFAULT_IFRAME_INTERVAL = 1;
    /**
     * Multiplier that getBitRate uses to turn the kilobit setting into bits per second.
     */
    public static final int  KBPS= 1000;
    public static final String JPG = "jpg";
    public static final String PNG = "png";

    private int bitRate = DEFAULT_BITRATE;

    private String Version = "version:v1.0.4";

    /**
     * Takes kilobits per second; the value must stay at or below 2147483 so that getBitRate's
     * product still fits in an int.
     */
    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    /**
     * Returns bits per second, so the default of 3000 comes back as 3000000.
     */
    public int getBitRate() {
        return bitRate * KBPS;
    }


    public enum EFFECT_TYPE {
        TIME("play"),
        FULLSCREEN("pageffect"),
        STICKER("sticker"),
        CLIP("zoom"),
        OPENING("opening"),
        ENDING("ending"),
        SOUND("sound"),
        BGM("bgm"),
        FONT("font");

        private String name;
        /**
         * Filled from each constant's code string, so get("sticker") yields STICKER and an unknown
         * code yields null.
         */
        private static final Map<String, EFFECT_TYPE> lookup =
                new HashMap<String, EFFECT_TYPE>();

        static {
            for (EFFECT_TYPE p : EnumSet.allOf(EFFECT_TYPE.class))
                lookup.put(p.name, p);
        }

        EFFECT_TYPE(String name) {
            this.name = name;
        }

        public static EFFECT_TYPE get(String name) {
            return lookup.get(name);
        }
    }

    public enum TIME_EFFECT{
        FREEZE, //冻帧
        SPEED,  //变速
        REPLAY //回放
    }

    public enum CLIP_ORDER {
        OPENING("1", 1),
        ORIGIN("0", 2),
        ENDING("2", 3);
        private int order;
        private String value;
        CLIP_ORDER(String value, int order){
            this.order = order;
            this.value = value;
        }

        /**
         * Two parallel maps keyed by the same code: lookup gives the sort position and clips gives
         * the constant, so "1" gives 1 and OPENING, while "0" gives 2 and ORIGIN.
         */
        private static final Map<String, Integer> lookup =
                new HashMap<String, Integer>();
        private static final Map<String, CLIP_ORDER> clips =
                new HashMap<String, CLIP_ORDER>();

        static {
            for (CLIP_ORDER p : EnumSet.allOf(CLIP_ORDER.class)) {
                lookup.put(p.value, p.order);
                clips.put(p.value, p);
            }
        }
        /**
         * Returns a boxed Integer that is null for an unknown code, so unboxing the result into an
         * int would throw NullPointerException.
         */
        public static Integer get(String value){
            return lookup.get(value);
        }

        public static CLIP_ORDER getType(String value) {
            return clips.get(value);
        }
    }

    public enum REPLACE_TYPE{
        TEXT,  //文字
        IMAGE  //图片
    }

    public enum OPENING_TYPE{
        ANIMATED_VIDEO("1"),
        LIVE("2"),
        HERO_PAG("3");
        private String type;
        /**
         * Maps "1", "2" and "3" to their constants; getType returns null for any other string.
         */
        private static final Map<String, OPENING_TYPE> lookup =
                new HashMap<String, OPENING_TYPE>();

        static {
            for (OPENING_TYPE p : EnumSet.allOf(OPENING_TYPE.class))
                lookup.put(p.type, p);
        }
        OPENING_TYPE(String type){
            this.type = type;
        }

        public static OPENING_TYPE getType(String type) {
            return lookup.get(type);
        }
    }
}
