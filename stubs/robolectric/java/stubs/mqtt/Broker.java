// Runs the registry's MQTT broker (moquette) on 127.0.0.1 for the background-job tests, in the place
// of the SDK maker's broker: it records the topic filters that clients subscribe to and the messages
// they publish, and publishes messages as the server side would.
package stubs.mqtt;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Broker implements AutoCloseable {
    private final Server server = new Server();
    /** Topic filters subscribed to, in order. */
    public final List<String> subscribed = new CopyOnWriteArrayList<>();
    /** Messages published by clients, as "topic=payload". */
    public final List<String> published = new CopyOnWriteArrayList<>();

    public Broker(int port) throws IOException {
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", Integer.toString(port));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        server.startServer(new MemoryConfig(p), List.of(new AbstractInterceptHandler() {
            @Override public String getID() { return "recorder"; }
            @Override public void onSessionLoopError(Throwable error) { }
            @Override public void onSubscribe(InterceptSubscribeMessage msg) { subscribed.add(msg.getTopicFilter()); }
            @Override public void onPublish(InterceptPublishMessage msg) {
                published.add(msg.getTopicName() + "=" + msg.getPayload().toString(StandardCharsets.UTF_8));
                super.onPublish(msg);
            }
        }));
    }

    public void publish(String topic, String payload) {
        server.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false).qos(MqttQoS.AT_MOST_ONCE)
                .payload(Unpooled.copiedBuffer(payload.getBytes(StandardCharsets.UTF_8))).build(), "server");
    }

    @Override
    public void close() {
        server.stopServer();
    }
}
