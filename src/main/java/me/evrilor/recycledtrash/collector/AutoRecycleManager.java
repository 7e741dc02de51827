/*
 * Watches dropped item entities and, shortly before they would despawn, removes them and stores
 * their stacks through TrashRepository as either automatic or mob-drop recycling. Each tracked
 * item's age is a base age plus the sweeps run since then. A priority queue of tickets ordered by
 * due sweep lets the timer task look only at items that may have reached the recycle age, and a
 * generation number discards outdated tickets. Event handlers start tracking on spawn or chunk
 * load, carry ages across merges, write ages into the entity's persistent data on unload or
 * reload, and also recycle items hit by lava or reaching despawn. If storage fails and the
 * exception allows it, removed items are dropped back where they were.
 */
package me.evrilor.recycledtrash.collector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import me.evrilor.recycledtrash.RecycledTrashPlugin;
import me.evrilor.recycledtrash.storage.TrashRepository;
import me.evrilor.recycledtrash.storage.TrashSource;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustByBlockEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDropItemEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.entity.ItemMergeEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

public final class AutoRecycleManager implements Listener {
    /**
     * Fixed owner ids that recycleBatch passes to storeBatch, one for each source.
     */
    private static final UUID AUTO_RECYCLE_SOURCE = new UUID(0L, 1L);
    private static final UUID MOB_RECYCLE_SOURCE = new UUID(0L, 2L);
    private static final String AUTO_RECYCLE_NAME = "Auto Recycle";
    private static final String MOB_RECYCLE_NAME = "Mob Drop";
    /**
     * Largest number of stacks per storeBatch call; for example, 60 due drops become calls of 27,
     * 27 and 6.
     */
    private static final int MAX_BATCH_SIZE = 27;
    /**
     * PLAYER_VIEW_DISTANCE recycles only items inside some online player's view square;
     * ALL_LOADED_CHUNKS recycles any due item; DISABLED makes reload turn auto recycling off.
     */
    private enum Scope { PLAYER_VIEW_DISTANCE, ALL_LOADED_CHUNKS, DISABLED }
    /**
     * Chooses how isBaseEligible applies filterMaterials; NONE ignores the list.
     */
    private enum FilterMode { NONE, BLACKLIST, WHITELIST }

    private final RecycledTrashPlugin plugin;
    private final TrashRepository repository;
    /**
     * Persistent key holding an item's age in ticks, so the age survives chunk unloads and reloads
     * instead of restarting.
     */
    private final NamespacedKey ageKey;
    /**
     * Byte flag set on items dropped by non-player living entities; it picks the MOB_DROP source
     * when recycling.
     */
    private final NamespacedKey mobDropKey;
    /**
     * Items currently watched, keyed by entity UUID; an entry here decides whether a ticket in
     * dueQueue still counts.
     */
    private final Map<UUID, TrackedDrop> tracked = new HashMap<UUID, TrackedDrop>();
    /**
     * Min-heap by due sweep; an item may have several tickets, but only one whose generation
     * matches its TrackedDrop is acted on.
     */
    private final PriorityQueue<DropTicket> dueQueue = new PriorityQueue<DropTicket>(64,
            new Comparator<DropTicket>() {
                @Override public int compare(DropTicket left, DropTicket right) {
                    return Long.compare(left.dueSweep, right.dueSweep);
                }
            });
    private BukkitTask task;

    private boolean enabled;
    private boolean lavaRecycleEnabled;
    private Scope scope = Scope.PLAYER_VIEW_DISTANCE;
    private FilterMode filterMode = FilterMode.BLACKLIST;
    private Set<Material> filterMaterials = Collections.emptySet();
    private boolean ignoreNamedItems;
    private int minimumAmount = 1;
    private int despawnTicks;
    private int recycleAtAge;
    private int checkIntervalTicks;
    /**
     * Sweeps run since the last reload; currentAge counts each sweep as checkIntervalTicks ticks.
     */
    private long sweepCounter;

    public AutoRecycleManager(RecycledTrashPlugin plugin, TrashRepository repository) {
        this.plugin = plugin;
        this.repository = repository;
        this.ageKey = new NamespacedKey(plugin, "tracked_item_age");
        this.mobDropKey = new NamespacedKey(plugin, "mob_drop");
    }

    public void start() { reload(); }

    public void reload() {
        // The task is stopped and ages are persisted before settings change, because currentAge
        // still needs the old sweepCounter and checkIntervalTicks.
        stopTask();
        persistAndClear();

        FileConfiguration config = plugin.getConfig();
        lavaRecycleEnabled = config.getBoolean("lava_recycle.enabled", true);
        enabled = config.getBoolean("auto_recycle.enabled", true);
        scope = parseScope(config.getString("auto_recycle.scope", null),
                config.getBoolean("auto_recycle.require_player_render_distance", true));
        // DISABLED overrides auto_recycle.enabled, but lava recycling was read separately and
        // keeps working.
        if (scope == Scope.DISABLED) enabled = false;

        despawnTicks = Math.max(1, config.getInt("auto_recycle.item_despawn_ticks", 6000));
        // Seconds become ticks at 20 per second, clamped to int; the defaults give 200 warning
        // ticks, so recycleAtAge is 6000 - 200 = 5800. A warning longer than the despawn time
        // makes recycleAtAge 0, so items are due on the next sweep.
        int warningTicks = (int) Math.min(Integer.MAX_VALUE,
                Math.round(Math.max(0.0D, config.getDouble("auto_recycle.seconds_before_despawn", 10.0D)) * 20.0D));
        recycleAtAge = Math.max(0, despawnTicks - warningTicks);
        checkIntervalTicks = Math.max(1, config.getInt("auto_recycle.check_interval_ticks", 20));
        minimumAmount = Math.max(1, config.getInt("auto_recycle.minimum_amount", 1));
        ignoreNamedItems = config.getBoolean("auto_recycle.ignore_named_items", false);
        filterMode = parseFilterMode(config.getString("auto_recycle.filter_mode", "BLACKLIST"));
        filterMaterials = readMaterials(config.getStringList("auto_recycle.materials"));
        // Resetting the counter is only consistent because persistAndClear above left no
        // TrackedDrop with a baseSweep from the old count.
        sweepCounter = 0L;

        if (!enabled) return;
        // Items already lying in loaded chunks are picked up here, since they spawned before
        // tracking started.
        scanLoadedChunks();
        // Delay and period are both checkIntervalTicks, matching the ticks currentAge adds for
        // each sweep.
        task = Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            @Override public void run() { runSweep(); }
        }, checkIntervalTicks, checkIntervalTicks);
    }

    public void shutdown() { stopTask(); persistAndClear(); }
    public boolean isEnabled() { return enabled; }
    public int getTrackedCount() { return tracked.size(); }
    public String getScopeName() { return scope.name(); }
    public String getFilterModeName() { return filterMode.name(); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDropItem(EntityDropItemEvent event) {
        // The flag is set even while auto recycling is disabled, so lava recycling can still file
        // the item as a mob drop; player drops are never flagged.
        if (event.getEntity() instanceof LivingEntity && !(event.getEntity() instanceof Player)) {
            markMobDrop(event.getItemDrop());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemSpawn(ItemSpawnEvent event) {
        // Only the base filter applies here; minimumAmount is checked when the item comes due,
        // because merges can still grow the stack.
        if (!enabled || !isBaseEligible(event.getEntity().getItemStack())) return;
        track(event.getEntity(), readStoredAge(event.getEntity()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemMerge(ItemMergeEvent event) {
        if (!enabled) return;
        Item entity = event.getEntity();
        Item target = event.getTarget();
        if (isMobDrop(entity)) markMobDrop(target);

        // Removing the absorbed entity's entry makes its remaining tickets stale.
        TrackedDrop entityState = tracked.remove(entity.getUniqueId());
        TrackedDrop targetState = tracked.get(target.getUniqueId());
        int age = Math.min(
                entityState == null ? readStoredAge(entity) : currentAge(entityState),
                targetState == null ? readStoredAge(target) : currentAge(targetState));

        ItemStack targetStack = target.getItemStack();
        if (targetStack == null || !isBaseEligible(targetStack)) {
            tracked.remove(target.getUniqueId());
            return;
        }
        // setTrackedAge raises the target's generation so its older tickets are ignored, and the
        // age is also written to the entity so it persists.
        setTrackedAge(target, age);
        writeStoredAge(target, age);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkLoad(ChunkLoadEvent event) {
        if (enabled) trackChunk(event.getChunk());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkUnload(ChunkUnloadEvent event) {
        if (!enabled) return;
        // Each tracked item being unloaded gets its current age written and loses its entry; on
        // reload trackChunk resumes from that stored age rather than ticks lived.
        for (Entity entity : event.getChunk().getEntities()) {
            if (entity instanceof Item) {
                TrackedDrop removed = tracked.remove(entity.getUniqueId());
                if (removed != null) writeStoredAge(removed.item, currentAge(removed));
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onLavaDamage(EntityDamageEvent event) {
        // Runs regardless of auto recycling, filters and minimumAmount; if the repository is
        // unhealthy the item is left to burn normally.
        if (!lavaRecycleEnabled || event.getCause() != EntityDamageEvent.DamageCause.LAVA
                || !(event.getEntity() instanceof Item) || !repository.isHealthy()) return;
        Item item = (Item) event.getEntity();
        if (!canRecycleLavaItem(item)) return;
        // Cancelling the damage before recycling keeps the entity from being destroyed by lava.
        event.setCancelled(true);
        recycleLavaItem(item);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onLavaCombust(EntityCombustByBlockEvent event) {
        // Same lava path for items set alight by a lava block rather than damaged by it.
        if (!lavaRecycleEnabled || !(event.getEntity() instanceof Item) || !repository.isHealthy()) return;
        Block combuster = event.getCombuster();
        if (combuster == null || combuster.getType() != Material.LAVA) return;
        Item item = (Item) event.getEntity();
        if (!canRecycleLavaItem(item)) return;
        event.setCancelled(true);
        recycleLavaItem(item);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onItemDespawn(ItemDespawnEvent event) {
        // Catches items that reach despawn while not recycled by a sweep, such as untracked ones;
        // the entry is removed first so an item allowed to despawn leaves nothing behind.
        if (!enabled || !repository.isHealthy()) return;
        Item item = event.getEntity();
        tracked.remove(item.getUniqueId());
        if (!shouldRecycle(item.getItemStack())) return;
        if (scope == Scope.PLAYER_VIEW_DISTANCE
                && !isWithinRenderDistance(item, playerViews())) return;
        event.setCancelled(true);
        recycleSingle(item);
    }

    private void runSweep() {
        // The counter advances even when nothing is queued, so tracked ages keep growing every
        // sweep.
        if (!enabled || !repository.isHealthy()) return;
        sweepCounter++;
        if (dueQueue.isEmpty()) return;

        // Player views are built lazily, at most once per sweep, and only when a due item needs
        // the range check.
        Map<World, List<PlayerView>> players = null;
        List<PendingDrop> drops = null;
        List<PendingDrop> mobDrops = null;
        while (!dueQueue.isEmpty() && dueQueue.peek().dueSweep <= sweepCounter) {
            DropTicket ticket = dueQueue.poll();
            TrackedDrop info = tracked.get(ticket.id);
            // A missing entry or a different generation means the ticket was superseded or the
            // item stopped being tracked.
            if (info == null || info.generation != ticket.generation) continue;
            Item item = info.item;
            if (item == null || !item.isValid() || item.isDead()) {
                tracked.remove(ticket.id);
                continue;
            }
            int age = currentAge(info);
            if (age < recycleAtAge) {
                // Not yet old enough: setTrackedAge rebases the age and schedules a fresh ticket.
                setTrackedAge(item, age);
                continue;
            }

            ItemStack stack = item.getItemStack();
            if (!shouldRecycle(stack)) {
                // No longer eligible, for example below minimumAmount; tracking stops and the
                // despawn handler's shouldRecycle check will also reject it.
                tracked.remove(ticket.id);
                continue;
            }
            if (scope == Scope.PLAYER_VIEW_DISTANCE) {
                if (players == null) players = playerViews();
                if (!isWithinRenderDistance(item, players)) {
                    // Out of every player's range: the age is rebased and the item retried next
                    // sweep, repeating until a player comes near or it despawns.
                    info.baseAge = age;
                    info.baseSweep = sweepCounter;
                    schedule(info, 1L);
                    continue;
                }
            }

            // Stack and location are cloned because recycleBatch removes the entity and
            // restoreDrops may need both afterwards.
            PendingDrop drop = new PendingDrop(item, stack.clone(), item.getLocation().clone(),
                    age, isMobDrop(item) ? TrashSource.MOB_DROP : TrashSource.AUTO_RECYCLE);
            if (drop.source == TrashSource.MOB_DROP) {
                if (mobDrops == null) mobDrops = new ArrayList<PendingDrop>();
                mobDrops.add(drop);
            } else {
                if (drops == null) drops = new ArrayList<PendingDrop>();
                drops.add(drop);
            }
            tracked.remove(ticket.id);
        }

        if (drops != null) recycleBatches(drops, TrashSource.AUTO_RECYCLE);
        if (mobDrops != null) recycleBatches(mobDrops, TrashSource.MOB_DROP);
        // Rebuilds once stale tickets pile up; with 100 tracked items the queue may hold up to
        // 1324 tickets first.
        if (dueQueue.size() > tracked.size() * 3 + 1024) rebuildQueue();
    }

    private void recycleBatches(List<PendingDrop> drops, TrashSource source) {
        // Sublists are views on drops; recycleBatch only reads them.
        for (int start = 0; start < drops.size(); start += MAX_BATCH_SIZE) {
            int end = Math.min(start + MAX_BATCH_SIZE, drops.size());
            recycleBatch(drops.subList(start, end), source);
        }
    }

    private void recycleBatch(List<PendingDrop> drops, TrashSource source) {
        // Entities are removed before storeBatch; if storage then fails, the exception decides
        // whether copies are dropped back or the items stay gone.
        if (drops.isEmpty() || !repository.isHealthy()) return;
        List<TrashRepository.IndexedItem> items =
                new ArrayList<TrashRepository.IndexedItem>(drops.size());
        for (int i = 0; i < drops.size(); i++) {
            PendingDrop drop = drops.get(i);
            if (drop.item.isValid() && !drop.item.isDead()) drop.item.remove();
            items.add(new TrashRepository.IndexedItem(i, drop.stack));
        }
        UUID ownerId = source == TrashSource.MOB_DROP ? MOB_RECYCLE_SOURCE : AUTO_RECYCLE_SOURCE;
        String ownerName = source == TrashSource.MOB_DROP ? MOB_RECYCLE_NAME : AUTO_RECYCLE_NAME;
        try {
            repository.storeBatch(ownerId, ownerName, source, items);
        } catch (TrashRepository.StorageException e) {
            if (e.isSafeToReturnItems()) {
                restoreDrops(drops);
                plugin.getLogger().log(Level.WARNING,
                        "Could not recycle item drops; they were restored.", e);
            } else {
                plugin.getLogger().log(Level.SEVERE,
                        "Item recycling storage entered an indeterminate disk state. "
                                + "Removed drops were not restored to avoid duplication.", e);
            }
        }
    }

    private boolean canRecycleLavaItem(Item item) {
        // Lava recycling ignores the material filter, named-item setting and minimumAmount; it
        // only needs a live entity holding a non-empty stack.
        if (item == null || item.isDead() || !item.isValid()) return false;

        ItemStack stack = item.getItemStack();
        return stack != null
                && stack.getType() != Material.AIR
                && stack.getAmount() > 0;
    }

    private void recycleLavaItem(Item item) {
        TrackedDrop info = tracked.remove(item.getUniqueId());
        // The age is kept so a restored copy resumes from it.
        int age = info == null ? readStoredAge(item) : currentAge(info);
        ItemStack stack = item.getItemStack();
        TrashSource source = isMobDrop(item)
                ? TrashSource.MOB_DROP
                : TrashSource.AUTO_RECYCLE;
        List<PendingDrop> drops = new ArrayList<PendingDrop>(1);
        drops.add(new PendingDrop(item, stack.clone(), item.getLocation().clone(), age, source));
        recycleBatch(drops, source);
    }

    /**
     * Used by the despawn handler; the recorded age is despawnTicks, so a restored copy is tracked
     * as already past recycleAtAge.
     */
    private void recycleSingle(Item item) {
        ItemStack stack = item.getItemStack();
        // An empty stack has nothing to store, so the entity is simply removed.
        if (stack == null || stack.getType() == Material.AIR || stack.getAmount() <= 0) {
            item.remove();
            return;
        }
        TrashSource source = isMobDrop(item)
                ? TrashSource.MOB_DROP
                : TrashSource.AUTO_RECYCLE;
        List<PendingDrop> drops = new ArrayList<PendingDrop>(1);
        drops.add(new PendingDrop(item, stack.clone(), item.getLocation().clone(), despawnTicks, source));
        recycleBatch(drops, source);
    }
    /**
     * Each drop becomes a new entity with its stored age and mob flag; drops whose world is gone
     * are skipped and lost.
     */
    private void restoreDrops(List<PendingDrop> drops) {
        for (PendingDrop drop : drops) {
            World world = drop.location.getWorld();
            if (world == null) continue;
            Item restored = world.dropItem(drop.location, drop.stack.clone());
            writeStoredAge(restored, drop.age);
            if (drop.source == TrashSource.MOB_DROP) markMobDrop(restored);
            // Re-tracked from the saved age, so the restored copy is retried on a later sweep.
            if (enabled && isBaseEligible(restored.getItemStack())) track(restored, drop.age);
        }
    }

    private void scanLoadedChunks() {
        for (World world : Bukkit.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) trackChunk(chunk);
        }
    }

    private void trackChunk(Chunk chunk) {
        // Reads each item's stored age, so items that were tracked before an unload resume where
        // they left off.
        for (Entity entity : chunk.getEntities()) {
            if (!(entity instanceof Item)) continue;
            Item item = (Item) entity;
            if (isBaseEligible(item.getItemStack())) track(item, readStoredAge(item));
        }
    }

    /**
     * An item already tracked keeps its existing entry and schedule; new entries start at
     * generation 1.
     */
    private void track(Item item, int age) {
        UUID id = item.getUniqueId();
        if (tracked.containsKey(id)) return;
        TrackedDrop info = new TrackedDrop(item, Math.max(0, age), sweepCounter, 1L);
        tracked.put(id, info);
        schedule(info, sweepsUntilDue(age));
    }

    /**
     * Creates an entry if missing, otherwise rebases it on the current sweep and raises the
     * generation to void earlier tickets.
     */
    private void setTrackedAge(Item item, int age) {
        UUID id = item.getUniqueId();
        TrackedDrop info = tracked.get(id);
        if (info == null) {
            info = new TrackedDrop(item, Math.max(0, age), sweepCounter, 1L);
            tracked.put(id, info);
        } else {
            info.baseAge = Math.max(0, age);
            info.baseSweep = sweepCounter;
            info.generation++;
        }
        schedule(info, sweepsUntilDue(age));
    }

    private void schedule(TrackedDrop info, long delaySweeps) {
        // A delay of at least one sweep keeps the runSweep loop from popping a ticket it just
        // added in the same sweep.
        long dueSweep = safeAddSweep(sweepCounter, Math.max(1L, delaySweeps));
        dueQueue.add(new DropTicket(info.item.getUniqueId(), dueSweep, info.generation));
    }

    /**
     * Rounds up so the item is old enough when due: recycleAtAge 5800, age 1000, interval 20 gives
     * 4800 remaining and 240 sweeps; age 5790 gives 10 remaining and 1 sweep.
     */
    private long sweepsUntilDue(int age) {
        int remaining = Math.max(0, recycleAtAge - Math.max(0, age));
        if (remaining == 0) return 1L;
        return Math.max(1L, ((long) remaining + checkIntervalTicks - 1L) / checkIntervalTicks);
    }

    private int currentAge(TrackedDrop info) {
        // Age is baseAge plus sweeps since baseSweep times the interval, e.g. baseAge 1000 after 5
        // sweeps at 20 gives 1100, capped at Integer.MAX_VALUE.
        long ticksElapsed = Math.max(0L, sweepCounter - info.baseSweep) * checkIntervalTicks;
        long age = info.baseAge + ticksElapsed;
        return age >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) age;
    }

    private int readStoredAge(Item item) {
        Integer stored = item.getPersistentDataContainer().get(ageKey, PersistentDataType.INTEGER);
        // A stored non-negative age wins; otherwise the entity's ticks lived is used.
        if (stored != null && stored >= 0) return stored;
        return Math.max(0, item.getTicksLived());
    }

    private void writeStoredAge(Item item, int age) {
        // Writes to removed or invalid entities are skipped.
        if (item == null || !item.isValid() || item.isDead()) return;
        item.getPersistentDataContainer().set(ageKey, PersistentDataType.INTEGER, Math.max(0, age));
    }

    private void markMobDrop(Item item) {
        item.getPersistentDataContainer().set(mobDropKey, PersistentDataType.BYTE, (byte) 1);
    }

    private boolean isMobDrop(Item item) {
        Byte value = item.getPersistentDataContainer().get(mobDropKey, PersistentDataType.BYTE);
        return value != null && value == 1;
    }

    private boolean isBaseEligible(ItemStack stack) {
        // BLACKLIST rejects listed materials and WHITELIST rejects unlisted ones, so WHITELIST
        // with an empty list rejects every item; named items are rejected only when
        // ignoreNamedItems is set.
        if (stack == null || stack.getType() == Material.AIR || stack.getAmount() <= 0) return false;
        boolean listed = filterMaterials.contains(stack.getType());
        if (filterMode == FilterMode.BLACKLIST && listed) return false;
        if (filterMode == FilterMode.WHITELIST && !listed) return false;
        if (ignoreNamedItems) {
            ItemMeta meta = stack.getItemMeta();
            if (meta != null && meta.hasDisplayName()) return false;
        }
        return true;
    }

    private boolean shouldRecycle(ItemStack stack) {
        // The amount is checked apart from isBaseEligible, so small stacks stay tracked and can
        // qualify after merging.
        return isBaseEligible(stack) && stack.getAmount() >= minimumAmount;
    }

    private Map<World, List<PlayerView>> playerViews() {
        Map<World, List<PlayerView>> result = new HashMap<World, List<PlayerView>>();
        // Each view is the smaller of the server and client distances, at least 1, centred on the
        // player's chunk (block coordinate >> 4) and grouped by world.
        int serverView = Math.max(1, Bukkit.getServer().getViewDistance());
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.isOnline()) continue;
            int distance = Math.max(1, Math.min(serverView, player.getClientViewDistance()));
            List<PlayerView> views = result.get(player.getWorld());
            if (views == null) {
                views = new ArrayList<PlayerView>();
                result.put(player.getWorld(), views);
            }
            Location location = player.getLocation();
            views.add(new PlayerView(location.getBlockX() >> 4, location.getBlockZ() >> 4, distance));
        }
        return result;
    }

    private boolean isWithinRenderDistance(Item item, Map<World, List<PlayerView>> players) {
        List<PlayerView> views = players.get(item.getWorld());
        if (views == null || views.isEmpty()) return false;
        Location location = item.getLocation();
        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;
        for (PlayerView view : views) {
            // A square test per axis: a player in chunk (0,0) with distance 8 covers an item in
            // chunk (8,-8) but not (9,0).
            if (Math.abs(chunkX - view.chunkX) <= view.distance
                    && Math.abs(chunkZ - view.chunkZ) <= view.distance) return true;
        }
        return false;
    }

    private Set<Material> readMaterials(List<String> names) {
        // Null or empty input gives an empty set; unknown names are logged and skipped rather than
        // failing the reload.
        if (names == null || names.isEmpty()) return Collections.emptySet();
        Set<Material> materials = EnumSet.noneOf(Material.class);
        for (String name : names) {
            if (name == null) continue;
            try {
                materials.add(Material.valueOf(name.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Unknown material in auto_recycle.materials: " + name);
            }
        }
        return materials;
    }

    private Scope parseScope(String configuredScope, boolean legacyRenderDistance) {
        // A blank scope falls back to the boolean option; an unknown value logs a warning and uses
        // PLAYER_VIEW_DISTANCE.
        if (configuredScope == null || configuredScope.trim().isEmpty()) {
            return legacyRenderDistance ? Scope.PLAYER_VIEW_DISTANCE : Scope.ALL_LOADED_CHUNKS;
        }
        try {
            return Scope.valueOf(configuredScope.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Unknown auto_recycle.scope '" + configuredScope
                    + "'; using PLAYER_VIEW_DISTANCE.");
            return Scope.PLAYER_VIEW_DISTANCE;
        }
    }

    private FilterMode parseFilterMode(String configuredMode) {
        // Unknown or null modes fall back to BLACKLIST.
        if (configuredMode == null) return FilterMode.BLACKLIST;
        try {
            return FilterMode.valueOf(configuredMode.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Unknown auto_recycle.filter_mode '" + configuredMode
                    + "'; using BLACKLIST.");
            return FilterMode.BLACKLIST;
        }
    }

    private long safeAddSweep(long base, long delta) {
        // Saturates at Long.MAX_VALUE instead of overflowing to a negative due sweep.
        return base > Long.MAX_VALUE - delta ? Long.MAX_VALUE : base + delta;
    }

    private void rebuildQueue() {
        // Drops every ticket and issues one fresh ticket per tracked item, rebasing ages and
        // raising generations so nothing stale survives.
        dueQueue.clear();
        for (TrackedDrop info : tracked.values()) {
            int age = currentAge(info);
            info.baseAge = age;
            info.baseSweep = sweepCounter;
            info.generation++;
            schedule(info, sweepsUntilDue(age));
        }
    }

    private void persistAndClear() {
        // Ages are computed before clearing, while sweepCounter and checkIntervalTicks still match
        // each entry.
        for (TrackedDrop info : tracked.values()) writeStoredAge(info.item, currentAge(info));
        tracked.clear();
        dueQueue.clear();
    }

    private void stopTask() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Age model for one item: age equals baseAge plus (sweepCounter - baseSweep) *
     * checkIntervalTicks; generation ties it to its valid ticket.
     */
    private static final class TrackedDrop {
        private final Item item;
        private int baseAge;
        private long baseSweep;
        private long generation;

        private TrackedDrop(Item item, int baseAge, long baseSweep, long generation) {
            this.item = item;
            this.baseAge = baseAge;
            this.baseSweep = baseSweep;
            this.generation = generation;
        }
    }

    /**
     * Immutable wake-up note for one item; the queue orders tickets only by dueSweep.
     */
    private static final class DropTicket {
        private final UUID id;
        private final long dueSweep;
        private final long generation;

        private DropTicket(UUID id, long dueSweep, long generation) {
            this.id = id;
            this.dueSweep = dueSweep;
            this.generation = generation;
        }
    }

    /**
     * Snapshot of a drop taken before its entity is removed, holding what restoreDrops needs to
     * recreate it.
     */
    private static final class PendingDrop {
        private final Item item;
        private final ItemStack stack;
        private final Location location;
        private final int age;
        private final TrashSource source;

        private PendingDrop(Item item, ItemStack stack, Location location, int age, TrashSource source) {
            this.item = item;
            this.stack = stack;
            this.location = location;
            this.age = age;
            this.source = source;
        }
    }

    /**
     * A player's chunk position and view distance in chunks, used for the square range test.
     */
    private static final class PlayerView {
        private final int chunkX;
        private final int chunkZ;
        private final int distance;

        private PlayerView(int chunkX, int chunkZ, int distance) {
            this.chunkX = chunkX; this.chunkZ = chunkZ; this.distance = distance;
        }
    }
}
