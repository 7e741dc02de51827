/* Stand-in console of the stand-in Minecraft server in stubs/ (see README.md); not any server's source. */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityCombustByBlockEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.ItemMergeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Reads one line a command and runs it on the tick thread between ticks. The server ticks 20
 * times a second by itself; "tick N" runs N ticks at once.
 */
public final class Console {
    private final Server server;
    private final World world;

    public Console(Server server) {
        this.server = server;
        this.world = server.getWorld();
    }

    /** Starts a server in the current folder with the plugins in plugins/. */
    public static void main(String[] args) throws InterruptedException {
        Server server = new Server(new File("."), System.out::println);
        Console console = new Console(server);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = input.readLine(); line != null; line = input.readLine()) lines.add(line);
            } catch (IOException ignored) {
                // The end of input stops the server as "stop" does.
            }
            lines.add("stop");
        }, "console-reader");
        reader.setDaemon(true);
        server.start();
        reader.start();
        long nextTick = System.nanoTime();
        while (true) {
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (!console.run(line)) System.exit(0);
            }
            server.tick();
            nextTick += 50_000_000L;
            long wait = nextTick - System.nanoTime();
            if (wait > 0L) Thread.sleep(wait / 1_000_000L);
            else nextTick = System.nanoTime();
        }
    }

    /** Runs one console line; returns false after "stop". */
    public boolean run(String line) {
        String[] words = line.trim().split(" +");
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> server.join(words[1], words.length > 2 && words[2].equals("op"));
                case "quit" -> server.quit(player(words[1]));
                case "perm" -> player(words[1]).setPermission(words[2], Boolean.parseBoolean(words[3]));
                case "cmd" -> server.getCommandMap().dispatch(sender(words[1]), rest(line, 2));
                case "tab" -> server.print("completions: "
                        + String.join(", ", server.getCommandMap().tabComplete(sender(words[1]), rest(line, 2))));
                case "give" -> {
                    for (ItemStack left : player(words[1]).getInventory().addItem(stack(line, words, 2)).values()) {
                        server.print("did not fit: " + left);
                    }
                }
                case "put" -> openView(player(words[1])).setItem(Integer.parseInt(words[2]), stack(line, words, 3));
                case "click" -> click(player(words[1]), Integer.parseInt(words[2]),
                        words.length > 3 ? ClickType.valueOf(words[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
                case "drag" -> drag(player(words[1]), Arrays.copyOfRange(words, 2, words.length));
                case "close" -> player(words[1]).closeInventory();
                case "inv" -> inv(player(words[1]));
                case "drop" -> drop(line, words);
                case "items" -> items();
                case "merge" -> merge(item(words[1]), item(words[2]));
                case "lava" -> lava(item(words[1]));
                case "load", "unload" -> world.setChunkLoaded(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                        words[0].equals("load"));
                case "tp" -> player(words[1]).teleport(location(words[2], words[3]));
                case "tick" -> {
                    int ticks = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                    for (int i = 0; i < ticks; i++) server.tick();
                }
                case "stop" -> {
                    server.stop();
                    return false;
                }
                default -> server.print("Unknown console line: " + line);
            }
        } catch (RuntimeException error) {
            server.print("Could not run '" + line + "': " + error);
        }
        return true;
    }

    private Player player(String name) {
        Player player = server.getPlayer(name);
        if (player == null) throw new IllegalArgumentException("no player " + name + " is online");
        return player;
    }

    private CommandSender sender(String name) {
        return name.equalsIgnoreCase("console") ? server.getConsoleSender() : player(name);
    }

    private Item item(String number) {
        Item item = world.getItem(Integer.parseInt(number.replace("#", "")));
        if (item == null) throw new IllegalArgumentException("no item #" + number);
        return item;
    }

    private Inventory openView(Player player) {
        Inventory view = player.getOpenInventory();
        if (view == null) throw new IllegalArgumentException(player.getName() + " has no view open");
        return view;
    }

    private Location location(String x, String z) {
        return new Location(world, Integer.parseInt(x) + 0.5D, 64.0D, Integer.parseInt(z) + 0.5D);
    }

    /** The line after its first skip words, trailing spaces kept. */
    private static String rest(String line, int skip) {
        int start = 0;
        for (int i = 0; i < skip; i++) start = line.indexOf(' ', start) + 1;
        return line.substring(start);
    }

    /** MATERIAL amount, then the options enchanted and name=<text> (the rest of the line). */
    private static ItemStack stack(String line, String[] words, int at) {
        ItemStack stack = new ItemStack(Material.valueOf(words[at].toUpperCase(Locale.ROOT)), Integer.parseInt(words[at + 1]));
        ItemMeta meta = stack.getItemMeta();
        if (options(words, at + 2).contains("enchanted")) {
            if (meta instanceof EnchantmentStorageMeta book) book.addStoredEnchant("mending", 1);
            else meta.addEnchant("sharpness", 1);
        }
        int name = line.indexOf(" name=");
        if (name >= 0) meta.setDisplayName(line.substring(name + " name=".length()));
        stack.setItemMeta(meta);
        return stack;
    }

    private static List<String> options(String[] words, int from) {
        List<String> options = new java.util.ArrayList<>();
        for (int i = from; i < words.length && !words[i].startsWith("name="); i++) options.add(words[i]);
        return options;
    }

    private boolean call(Event event) {
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) server.print(event.getClass().getSimpleName() + " cancelled");
        return !event.isCancelled();
    }

    /** Fires InventoryClickEvent; if nothing cancels it, the click picks up, places, swaps or shift-moves. */
    private void click(Player player, int rawSlot, ClickType type) {
        Inventory top = openView(player);
        if (!call(new InventoryClickEvent(player, top, rawSlot, type)) || rawSlot < 0) return;
        Inventory clicked = rawSlot < top.getSize() ? top : player.getInventory();
        int slot = rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize();
        ItemStack current = clicked.getItem(slot);
        ItemStack cursor = player.getItemOnCursor();
        if (type == ClickType.SHIFT_LEFT || type == ClickType.SHIFT_RIGHT) {
            if (current == null) return;
            clicked.setItem(slot, null);
            Inventory other = clicked == top ? player.getInventory() : top;
            for (ItemStack left : other.addItem(current).values()) clicked.setItem(slot, left);
        } else if (current != null && current.isSimilar(cursor)) {
            int moved = Math.min(cursor.getAmount(), current.getMaxStackSize() - current.getAmount());
            current.setAmount(current.getAmount() + moved);
            cursor.setAmount(cursor.getAmount() - moved);
            player.setItemOnCursor(cursor);
        } else {
            // Every click type other than the two shift clicks lands here and swaps the whole
            // cursor with the slot. A right click therefore puts down the full cursor stack, not
            // one item, and picks up a full stack, not half of it, as Minecraft does; number-key,
            // drop and the other click types act the same way here.
            clicked.setItem(slot, cursor);
            player.setItemOnCursor(current);
        }
    }

    /** Fires InventoryDragEvent; if nothing cancels it, the cursor is shared out over the slots. */
    private void drag(Player player, String[] slots) {
        Inventory top = openView(player);
        Set<Integer> rawSlots = new LinkedHashSet<>();
        for (String slot : slots) rawSlots.add(Integer.parseInt(slot));
        ItemStack cursor = player.getItemOnCursor();
        if (!call(new InventoryDragEvent(player, top, rawSlots)) || cursor.getType() == Material.AIR) return;
        int share = Math.max(1, cursor.getAmount() / rawSlots.size());
        for (int rawSlot : rawSlots) {
            Inventory target = rawSlot < top.getSize() ? top : player.getInventory();
            int slot = rawSlot < top.getSize() ? rawSlot : rawSlot - top.getSize();
            // Any occupied slot is skipped, even one holding a similar stack that a Minecraft drag
            // would add to. The button of the drag is not known here, so every drag shares out
            // evenly, while a right drag in Minecraft places one item per slot.
            if (target.getItem(slot) != null || cursor.getAmount() <= 0) continue;
            ItemStack placed = cursor.clone();
            placed.setAmount(Math.min(share, cursor.getAmount()));
            target.setItem(slot, placed);
            cursor.setAmount(cursor.getAmount() - placed.getAmount());
        }
        player.setItemOnCursor(cursor);
    }

    private void inv(Player player) {
        Inventory view = player.getOpenInventory();
        if (view == null) {
            server.print("no view open");
        } else {
            server.print("view \"" + view.getTitle() + "\" (" + view.getSize() + " slots)");
            print(view);
        }
        server.print("cursor: " + (player.getItemOnCursor().getType() == Material.AIR ? "empty" : player.getItemOnCursor()));
        server.print("inventory:");
        print(player.getInventory());
    }

    private void print(Inventory inventory) {
        ItemStack[] contents = inventory.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null) server.print("  " + slot + ": " + contents[slot]);
        }
    }

    /** drop MATERIAL amount x z [mob] [name=<text>]; a mob drop fires EntityDropItemEvent first. */
    private void drop(String line, String[] words) {
        Location location = location(words[3], words[4]);
        LivingEntity mob = options(words, 5).contains("mob") ? new LivingEntity(UUID.randomUUID(), location) : null;
        Item item = world.spawnItem(location, stack(line, words, 1), mob);
        if (item != null) server.print("dropped #" + item.getNumber());
    }

    private void items() {
        List<Item> items = world.getItems();
        if (items.isEmpty()) server.print("no items");
        for (Item item : items) {
            Location at = item.getLocation();
            server.print("#" + item.getNumber() + " " + item.getItemStack() + " at " + at.getBlockX() + " " + at.getBlockZ()
                    + " age " + item.getTicksLived() + (item.isValid() ? "" : " (chunk unloaded)"));
        }
    }

    /** Fires ItemMergeEvent; if nothing cancels it, the target takes the stack and the younger age. */
    private void merge(Item source, Item target) {
        ItemStack merged = target.getItemStack();
        if (!merged.isSimilar(source.getItemStack())) throw new IllegalArgumentException("the stacks are not similar");
        if (!call(new ItemMergeEvent(source, target))) return;
        // The amounts are added with no cap, so two stacks of 40 become one of 80 here. Minecraft
        // only merges dropped items up to the maximum stack size and leaves the rest in the
        // source.
        merged.setAmount(merged.getAmount() + source.getItemStack().getAmount());
        target.setItemStack(merged);
        target.setTicksLived(Math.min(source.getTicksLived(), target.getTicksLived()));
        source.remove();
        server.print("merged #" + source.getNumber() + " into #" + target.getNumber());
    }

    /** The item falls into lava: EntityCombustByBlockEvent, then EntityDamageEvent LAVA, which destroys it. */
    private void lava(Item item) {
        call(new EntityCombustByBlockEvent(new Block(Material.LAVA), item));
        if (!item.isValid()) {
            server.print("#" + item.getNumber() + " was taken out of the lava");
        } else if (call(new EntityDamageEvent(item, EntityDamageEvent.DamageCause.LAVA))) {
            item.remove();
            server.print("#" + item.getNumber() + " burned");
        } else {
            server.print("#" + item.getNumber() + " survived the lava");
        }
    }
}
