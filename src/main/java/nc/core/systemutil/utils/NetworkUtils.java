package nc.core.systemutil.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtils {

    /**
     * The first IPv4 address of the named interface, or null where it is missing or has none.
     */
    public static String getIp4ForInterface(String interfaceName) throws SocketException {
        NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
        return networkInterface == null ? null : Collections.list(networkInterface.getInetAddresses()).stream()
                .filter(Inet4Address.class::isInstance).map(InetAddress::getHostAddress).findFirst().orElse(null);
    }
}
