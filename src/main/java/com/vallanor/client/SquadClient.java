package com.vallanor.client;

import java.util.List;
import java.util.UUID;

/**
 * The client's copy of the squad: member ids and their names, in matching order.
 */
public final class SquadClient {
    private static List<UUID> members = List.of();
    private static List<String> names = List.of();

    private SquadClient() {
    }

    public static void set(List<UUID> members, List<String> names) {
        SquadClient.members = List.copyOf(members);
        SquadClient.names = List.copyOf(names);
    }

    public static List<UUID> members() {
        return members;
    }

    /** The member's name, or the start of the id when none is known. */
    public static String name(UUID id) {
        int i = members.indexOf(id);
        return i >= 0 && i < names.size() ? names.get(i) : id.toString().substring(0, 8);
    }
}
