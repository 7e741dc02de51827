/*
 * Package-private holder with final fields tying a trash inventory to the player who opened it,
 * keeping that player's id and the name captured when the session was created.
 */
package me.evrilor.recycledtrash.gui;

import java.util.UUID;

import org.bukkit.inventory.Inventory;

final class TrashSession {
    private final UUID playerId;
    private final String playerName;
    private final Inventory inventory;

    TrashSession(UUID playerId, String playerName, Inventory inventory) {
        this.playerId = playerId;
        this.playerName = playerName;
        this.inventory = inventory;
    }

    UUID getPlayerId() {
        return playerId;
    }

    String getPlayerName() {
        return playerName;
    }

    Inventory getInventory() {
        return inventory;
    }
}
