package ai.sellanor.puente;

public final class R {

    private R() {}

    public static final class drawable {
        public static int sellanor_aviso = 0x7f070070;

        private drawable() {}
    }
}
