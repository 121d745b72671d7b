// Stand-in for Minecraft's ServerAddress: "host:port" with the default port 25565.
package net.minecraft.client.multiplayer.resolver;

public final class ServerAddress {
    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * A bracketed IPv6 address or non-numeric port stays whole as host on 25565 here, unlike
     * Minecraft's parse.
     */
    public static ServerAddress m_171864_(String text) {
        String value = text.trim();
        int colon = value.lastIndexOf(':');
        if (colon > 0 && value.indexOf(':') == colon) {
            try {
                return new ServerAddress(value.substring(0, colon), Integer.parseInt(value.substring(colon + 1)));
            } catch (NumberFormatException exception) {
                return new ServerAddress(value, 25565);
            }
        }
        return new ServerAddress(value, 25565);
    }

    public String m_171863_() {
        return host;
    }

    public int m_171866_() {
        return port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
