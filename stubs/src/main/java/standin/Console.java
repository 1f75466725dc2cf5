// Part of the stand-in host: the console. Starts the server with the mods loaded and plays one line of stdin at a
// time (# starts a comment); everything the mods say is printed with who got it.
package standin;

import com.mojang.brigadier.suggestion.Suggestion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Console {
    private static final String USAGE = "lines: /command | as <player> /command | complete <partial> | join <name> [op] | leave <name>"
            + " | hold <player> <item> [key=value ...] | slot <player> <0-8> | spawn <name> <type> <x> <y> <z> [health]"
            + " | tp <name> <x> <y> <z> [yaw pitch] | shoot <player> | hit <attacker> <target> <damage> | kill <attacker> <target>"
            + " | reload <player> | melee <player> [target] | tick [n] | render <player> | status [name ...] | stop";

    private Console() {
    }

    public static void main(String[] args) throws IOException {
        Host host = Host.start();
        System.out.println("[console] server started; " + USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            int comment = line.indexOf('#');
            String raw = comment >= 0 ? line.substring(0, comment) : line;
            line = raw.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("stop")) {
                break;
            }
            try {
                play(host, line.startsWith("complete ") ? raw.stripLeading() : line); // a trailing space asks for the next argument
            } catch (RuntimeException e) {
                System.out.println("[console] " + (e.getMessage() == null ? e : e.getMessage()) + "; " + USAGE);
            }
        }
        host.stop();
        System.out.println("[console] server stopped");
        System.exit(0);
    }

    private static void play(Host host, String line) {
        if (line.startsWith("/")) {
            host.command(null, line);
            return;
        }
        String[] words = line.split("\\s+");
        String verb = words[0];
        switch (verb) {
            case "as" -> host.command(words[1], line.substring(line.indexOf('/')));
            case "complete" -> {
                try {
                    for (Suggestion suggestion : host.complete(line.substring("complete ".length()))) {
                        System.out.println("[complete] " + suggestion.text()
                                + (suggestion.tooltip() == null ? "" : " - " + suggestion.tooltip().getString()));
                    }
                } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
                    System.out.println("[complete] " + e.getMessage());
                }
            }
            case "join" -> host.join(words[1], words.length > 2 && words[2].equals("op"));
            case "leave" -> host.leave(words[1]);
            case "hold" -> {
                Map<String, String> nbt = new LinkedHashMap<>();
                for (String entry : Arrays.copyOfRange(words, 3, words.length)) {
                    String[] pair = entry.split("=", 2);
                    nbt.put(pair[0], pair[1]);
                }
                host.hold(words[1], words[2], nbt);
            }
            case "slot" -> host.slot(words[1], Integer.parseInt(words[2]));
            case "spawn" -> host.spawn(words[1], words[2], number(words[3]), number(words[4]), number(words[5]),
                    words.length > 6 ? (float) number(words[6]) : 20.0F);
            case "tp" -> {
                if (words.length > 6) {
                    host.tp(words[1], number(words[2]), number(words[3]), number(words[4]), (float) number(words[5]), (float) number(words[6]));
                } else {
                    host.tp(words[1], number(words[2]), number(words[3]), number(words[4]));
                }
            }
            case "shoot" -> host.shoot(words[1]);
            case "hit" -> host.hit(words[1], words[2], (float) number(words[3]));
            case "kill" -> host.kill(words[1], words[2]);
            case "reload" -> host.reload(words[1]);
            case "melee" -> host.melee(words[1], words.length > 2 ? words[2] : null);
            case "tick" -> host.tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "render" -> print("render", host.render(words[1]));
            case "status" -> print("status", host.status(Arrays.asList(words).subList(1, words.length)));
            default -> throw new IllegalArgumentException("unknown line: " + line);
        }
    }

    private static double number(String word) {
        return Double.parseDouble(word);
    }

    private static void print(String kind, List<String> lines) {
        if (lines.isEmpty()) {
            System.out.println("[" + kind + "] nothing");
        }
        lines.forEach(entry -> System.out.println("[" + kind + "] " + entry));
    }
}
