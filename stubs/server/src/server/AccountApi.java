package server;

final class AccountApi {
    private AccountApi() {
    }

    static void register(Backend backend) {
    }
}
