// Stand-in for the IP-authentication server, which can't be had here. It is an entitlement
// check, so it always refuses: every request is answered 403 Forbidden. It listens on the
// port and path of the ip_auth_url setting in src/main/res/values/strings.xml.
// Start from the project's root: java stubs/IpAuthServer.java
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpAuthServer {
    public static void main(String[] args) throws Exception {
        String strings = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), "UTF-8");
        Matcher matcher = Pattern.compile("<string name=\"ip_auth_url\">([^<]+)</string>").matcher(strings);
        if (!matcher.find())
            throw new IllegalStateException("ip_auth_url is not set in strings.xml");
        URL url = new URL(matcher.group(1));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        });
        server.start();
        System.out.println("IP-authentication stand-in refusing every request at " + url);
    }
}
