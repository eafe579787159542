package com.welderio.meetingrecorder;

public final class R {

    private R() {}

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int recording_notification_channel = 0x7f09004d;
        public static int recording_notification_text = 0x7f09004e;
        public static int recording_notification_title = 0x7f09004f;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040006;

        private drawable() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f020004;
        public static int window_background = 0x7f020009;

        private color() {}
    }

    public static final class style {
        public static int Theme_MeetingRecorder = 0x7f0a000a;

        private style() {}
    }
}
