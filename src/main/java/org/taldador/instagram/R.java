package org.taldador.instagram;

public final class R {
    private R() {}
    public static final class id {
        private id() {}
        public static final int login;
        public static final int title;

        static {
            login = 2131296607;
            title = 2131296774;
        }
    }

    public static final class layout {
        private layout() {}
        public static final int auth_web;

        static {
            auth_web = 2131492914;
        }
    }
}
