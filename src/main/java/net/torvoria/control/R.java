package net.torvoria.control;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_luces = 0x7f020000;
    }

    public static final class style {
        private style() {}

        // aapt resource value: 0x7f040000
        public static int Tema = 0x7f040000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f030000;
    }

    public static final class color {
        private color() {}

        public static int fondo = 0x7f010000;
        public static int icono_fondo = 0x7f010001;
    }
}
