package tv.quavonia.app.overlay.data;

/**
 * A channel_last answer: {"channel":{"id":"..."}}, where id "0" means no last channel.
 */
public class LastChannel {
    private Channel channel;

    public Channel getChannel() {
        return channel;
    }

    public static class Channel {
        private String id;

        public String getId() {
            return id;
        }
    }
}
