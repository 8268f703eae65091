package server;

final class NotificationApi {
    private NotificationApi() {
    }

    static void register(Backend backend) {
    }
}
