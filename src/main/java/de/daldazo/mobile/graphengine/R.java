package de.daldazo.mobile.graphengine;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f0b0000;
        public static final int activity_vertical_margin = 0x7f0b0001;
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f0200cf;
    }
    public static final class id {
        public static final int action_settings = 0x7f0a0124;
    }
    public static final class menu {
        public static final int main = 0x7f100000;
    }
    public static final class raw {
        public static final int color_fragment_shader = 0x7f060002;
        public static final int color_vertex_shader = 0x7f060003;
        public static final int gradient_fragment_shader = 0x7f060006;
        public static final int gradient_vertex_shader = 0x7f060007;
        public static final int texture_fragment_shader = 0x7f060009;
        public static final int texture_vertex_shader = 0x7f06000a;
    }
    public static final class string {
        public static final int action_settings = 0x7f0e000d;
        public static final int app_name = 0x7f0e0013;
        public static final int hello_world = 0x7f0e0063;
    }
    public static final class style {
        public static final int AppTheme = 0x7f0f0001;
    }
}
