// Stand-in for the game host (see README).
package net.minecraft.network.chat;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Component {
    private final String text;
    private final boolean translatable;
    private final List<Component> siblings = new ArrayList<>();

    private Component(String text, boolean translatable) {
        this.text = text;
        this.translatable = translatable;
    }

    public static Component literal(String text) {
        return new Component(text, false);
    }

    public static Component translatable(String key) {
        return new Component(key, true);
    }

    public Component append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public String getString() {
        StringBuilder result = new StringBuilder(translatable ? translate(text) : text);
        siblings.forEach(sibling -> result.append(sibling.getString()));
        return result.toString();
    }

    /** Looks the key up in assets/NAMESPACE/lang/en_us.json (NAMESPACE: the key's second part); an unknown key stays as it is. */
    private static String translate(String key) {
        String[] parts = key.split("\\.");
        try (InputStream in = parts.length < 2 ? null : Component.class.getResourceAsStream("/assets/" + parts[1] + "/lang/en_us.json")) {
            if (in == null) {
                return key;
            }
            Matcher entry = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return entry.find() ? entry.group(1) : key;
        } catch (java.io.IOException e) {
            return key;
        }
    }

    /**
     * Equality compares rendered text only, so a literal and a translatable key that resolve alike
     * are equal; Minecraft compares contents, style and siblings.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof Component component && component.getString().equals(getString());
    }

    @Override
    public int hashCode() {
        return getString().hashCode();
    }
}
