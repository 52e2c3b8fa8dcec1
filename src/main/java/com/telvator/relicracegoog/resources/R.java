package com.telvator.relicracegoog.resources;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class string {
        public static final int app_name=0x7f0800bf;
        public static final int facebook_app_id=0x7f0800d6;
    }
    public static final class drawable {
        public static final int ic_notification_small=0x7f0200b8;
        public static final int status_bar_icon_gem=0x7f0200e0;
        public static final int zendesk_landing_page=0x7f0200f7;
    }
}
