package server;

final class TransactionApi {
    private TransactionApi() {
    }

    static void register(Backend backend) {
    }
}
