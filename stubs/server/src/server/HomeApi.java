package server;

final class HomeApi {
    private HomeApi() {
    }

    static void register(Backend backend) {
    }
}
