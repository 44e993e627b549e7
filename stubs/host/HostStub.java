/*
 * Stand-in for the host web service that the app posts to (https://app.host.example:9443/hostapp.op).
 * The real service can't be had here. This one keeps the customers' cards of cards.txt in memory and
 * computes every answer from them: VERIFICAPAGA, PAGA and PUSHREG. JDK only; run it as
 *   java HostStub.java <cards file> <PKCS12 keystore> <password> <port>
 * Maven starts it before the tests; the test JVM reaches it through the hosts file and trust store
 * beside this file.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HostStub {

    /** A customer's card: what it owes in cents, what for, and whether a payment asks the app to update. */
    static class Card {
        long owedCents;
        String description;
        boolean update;
    }

    private final Map<String, Card> cards = new HashMap<>();
    private final Map<String, String> registrations = new HashMap<>();

    HostStub(Path cardsFile) throws IOException {
        for (String line : Files.readAllLines(cardsFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(";", -1);
            Card card = new Card();
            card.owedCents = Long.parseLong(f[1].trim());
            card.description = f[2].trim();
            card.update = f[3].trim().equalsIgnoreCase("S");
            cards.put(f[0].trim(), card);
        }
    }

    public static void main(String[] args) throws Exception {
        HostStub stub = new HostStub(Path.of(args[0]));
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[3])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/hostapp.op", stub::handle);
        server.start();
        System.out.println("HostStub listening on port " + args[3]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] answer = answer(form).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    synchronized String answer(Map<String, String> form) {
        String operation = form.getOrDefault("ope", "");
        switch (operation) {
            case "VERIFICAPAGA":
                return verify(form.getOrDefault("v01", ""), form.getOrDefault("v02", ""));
            case "PAGA":
                return pay(form.getOrDefault("v01", ""), form.getOrDefault("v02", ""), form.getOrDefault("v03", ""), form.getOrDefault("v04", ""), form.getOrDefault("v05", ""));
            case "PUSHREG":
                registrations.put(form.getOrDefault("dispid", ""), form.getOrDefault("v02", ""));
                return application("AD_messaggio", "Registrazione " + form.getOrDefault("v01", "") + " " + form.getOrDefault("v02", "") + " ricevuta");
            default:
                return "<HostApp><HostData><HD_stato>1</HD_stato><HD_descr>" + xml("Operazione sconosciuta: " + operation)
                        + "</HD_descr></HostData></HostApp>";
        }
    }

    private String verify(String cardId, String page) {
        Card card = cards.get(cardId);
        if (card == null) {
            return refused(cardId.isEmpty() ? "Carta cliente non indicata" : "Carta " + cardId + " sconosciuta");
        }
        boolean owes = card.owedCents > 0;
        return application(
                "AD_messaggio01", "Carta " + cardId + ": " + card.description,
                "AD_messaggio02", owes ? "Da pagare: " + euros(card.owedCents) : "Nessun importo da pagare",
                "AD_messaggio03", owes ? "Paga " + euros(card.owedCents) : "",
                "AD_messaggio04", owes ? "Confermi il pagamento di " + euros(card.owedCents) + "?" : "",
                "AD_operazionetipo", owes ? "PAGAMENTO" : "",
                "AD_operazionecodice", owes ? "OP" + cardId + "-" + page : "",
                "AD_operazioneimporto", owes ? Long.toString(card.owedCents) : "",
                "AD_operazionedescr", owes ? card.description : "");
    }

    private String pay(String cardId, String page, String psp, String amount, String paymentId) {
        Card card = cards.get(cardId);
        if (card == null) {
            return refused("Carta " + cardId + " sconosciuta");
        }
        long cents;
        try {
            cents = Long.parseLong(amount);
        } catch (NumberFormatException e) {
            cents = 0;
        }
        if (cents <= 0 || cents > card.owedCents) {
            return refused("Importo non valido: " + amount);
        }
        card.owedCents -= cents;
        return application(
                "AD_messaggio", "Pagamento di " + euros(cents) + " registrato per la carta " + cardId + " (pagina " + page + (psp.isEmpty() ? "" : ", " + psp) + ", " + paymentId + ")",
                "AD_aggiorna", card.update ? "S" : "N");
    }

    private static String refused(String reason) {
        return "<HostApp><HostData><HD_stato>0</HD_stato></HostData><ApplicationData><AD_stato>1</AD_stato><AD_descr>"
                + xml(reason) + "</AD_descr></ApplicationData></HostApp>";
    }

    private static String application(String... fields) {
        StringBuilder sb = new StringBuilder("<HostApp><HostData><HD_stato>0</HD_stato></HostData><ApplicationData><AD_stato>0</AD_stato>");
        for (int i = 0; i < fields.length; i += 2) {
            sb.append('<').append(fields[i]).append('>').append(xml(fields[i + 1])).append("</").append(fields[i]).append('>');
        }
        return sb.append("</ApplicationData></HostApp>").toString();
    }

    private static String euros(long cents) {
        return String.format(Locale.ITALY, "%.2f EUR", cents / 100.0);
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
