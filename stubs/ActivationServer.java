// ЗАГЛУШКА (stand-in): заменяет два сервера активации, недоступных здесь, — регистрацию e-mail
// (http://ftd-activation.example/cgi-bin/mailFTD) и проверку лицензии
// (http://registration.example/cgi-bin/codeFTD). Программа доходит до неё через прокси JVM:
// -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT. Проверка лицензии здесь всегда отказывает.
// Запуск: java stubs/ActivationServer.java PORT
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ActivationServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("ActivationServer: 127.0.0.1:" + server.getAddress().getPort());
    }

    // Запускает заглушку на 127.0.0.1; порт 0 — любой свободный.
    static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Регистрация e-mail: записываем в журнал адрес из тела запроса и отвечаем «1».
        server.createContext("/cgi-bin/mailFTD", exchange -> {
            String mail = new String(readBody(exchange), StandardCharsets.UTF_8).trim();
            System.out.println("mailFTD: " + mail);
            answer(exchange, "1");
        });
        // Проверка лицензии: всегда отказ «0», что бы ни прислали.
        server.createContext("/cgi-bin/codeFTD", exchange -> {
            readBody(exchange);
            answer(exchange, "0");
        });
        server.start();
        return server;
    }

    static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    static void answer(HttpExchange exchange, String line) throws IOException {
        byte[] body = (line + "\n").getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
