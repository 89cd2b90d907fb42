package com.bravano.vvportal.model;

/**
 * A dotted version name such as "2.17.0", compared part by part as numbers; a missing or
 * non-numeric part counts as 0.
 */
public class Version {

    private final int[] parts;

    public Version(String name) {
        String[] split = name == null ? new String[0] : name.trim().split("\\.");
        parts = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            try {
                parts[i] = Integer.parseInt(split[i].trim());
            } catch (NumberFormatException e) {
                parts[i] = 0;
            }
        }
    }

    public boolean isLowerThan(Version other) {
        int count = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < count; i++) {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < other.parts.length ? other.parts[i] : 0;
            if (mine != theirs) {
                return mine < theirs;
            }
        }
        return false;
    }
}
