package server;

final class RegisterApi {
    private RegisterApi() {
    }

    static void register(Backend backend) {
    }
}
