package server;

final class ProductApi {
    private ProductApi() {
    }

    static void register(Backend backend) {
    }
}
