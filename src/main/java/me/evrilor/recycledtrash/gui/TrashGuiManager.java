/*
 * Runs the three chest screens of the recycled trash: a 27-slot trash bin, a 54-slot confirmation
 * screen for enchanted items, and a 54-slot paged admin view of the stored database. Closing a bin
 * collects its items and either stores them as a manual batch or, if one is enchanted and
 * confirmation is on, files a pending submission that the player later confirms or cancels. Click
 * handlers cancel the event and defer each database write by one tick through the scheduler. The
 * open-session map and the shutdown flag are shared by the open, close and shutdown paths. Any
 * storage failure that cannot be safely undone leaves items unreturned rather than risking copies.
 */
package me.evrilor.recycledtrash.gui;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import me.evrilor.recycledtrash.RecycledTrashPlugin;
import me.evrilor.recycledtrash.storage.StoredTrashItem;
import me.evrilor.recycledtrash.storage.StoredTrashItem.Provenance;
import me.evrilor.recycledtrash.storage.TrashRepository;
import me.evrilor.recycledtrash.storage.TrashRepository.IndexedItem;
import me.evrilor.recycledtrash.storage.TrashRepository.PageData;
import me.evrilor.recycledtrash.storage.TrashRepository.PendingSubmission;
import me.evrilor.recycledtrash.storage.TrashRepository.StorageException;
import me.evrilor.recycledtrash.storage.TrashSearchQuery;
import me.evrilor.recycledtrash.storage.TrashSource;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Manages the trash, enchanted-item confirmation and admin database inventories.
 */
public final class TrashGuiManager implements Listener {
    /**
     * Three rows. The bin holds this many slots, and the confirmation screen shows at most this
     * many pending items in its top rows.
     */
    private static final int TRASH_SIZE = 27;

    /**
     * The admin view has six rows: slots 0-44 hold stored entries and slots 45-53 form the
     * navigation row, with previous, page and next in the middle three slots.
     */
    private static final int ADMIN_SIZE = 54;
    private static final int ADMIN_PAGE_SIZE = 45;
    private static final int PREVIOUS_SLOT = 48;
    private static final int PAGE_SLOT = 49;
    private static final int NEXT_SLOT = 50;

    /**
     * The confirmation screen reuses the admin layout. Slots 27-53 are border panes, and the
     * confirm, info and cancel buttons sit at 48, 49 and 50.
     */
    private static final int CONFIRM_SIZE = 54;
    private static final int CONFIRM_BUTTON_SLOT = 48;
    private static final int CONFIRM_INFO_SLOT = 49;
    private static final int CANCEL_BUTTON_SLOT = 50;

    /**
     * Used for the "Latest stored" lore line. It renders epoch millis in the server's default time
     * zone.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault());

    private final RecycledTrashPlugin plugin;
    private final TrashRepository repository;
    /**
     * Open bins, keyed by a random per-open session id rather than the player id. The id is
     * carried on the holder so the close handler can find its session. Removing the entry marks
     * the session as handled, so its contents are only persisted once.
     */
    private final Map<UUID, TrashSession> sessions = new HashMap<UUID, TrashSession>();
    /**
     * Once set, this flag is never cleared. New bins are refused, and confirmation screens are no
     * longer reopened or processed.
     */
    private boolean shuttingDown;

    public TrashGuiManager(final RecycledTrashPlugin plugin, final TrashRepository repository) {
        this.plugin = plugin;
        this.repository = repository;
    }

    /**
     * The bin only opens when storage is healthy and the player has no pending enchanted
     * submission. An existing pending submission reopens its confirmation screen instead, so each
     * player has at most one unresolved batch in flight. A null or empty title falls back to the
     * "trash_title" config value.
     */
    public void openTrash(final Player player, final String configuredTitle) {
        if (shuttingDown) {
            return;
        }
        if (!repository.isHealthy()) {
            player.sendMessage(ChatColor.RED + "The recycled trash database is unavailable.");
            return;
        }

        try {
            final PendingSubmission pending = repository.getPendingSubmission(player.getUniqueId());
            if (pending != null) {
                openConfirmation(player, pending);
                return;
            }
        } catch (final StorageException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not check pending trash confirmations.", exception);
            player.sendMessage(ChatColor.RED + "The recycled trash database could not be read.");
            return;
        }

        // The holder and session are linked only through this id. The inventory must be set on the
        // holder before it is opened, because close and click handlers reach the inventory through
        // the holder.
        final UUID sessionId = UUID.randomUUID();
        final TrashHolder holder = new TrashHolder(sessionId);
        final String title = configuredTitle == null || configuredTitle.isEmpty()
                ? plugin.getConfig().getString("trash_title", "Trash")
                : configuredTitle;
        final Inventory inventory = Bukkit.createInventory(holder, TRASH_SIZE, safeTitle(title));
        holder.setInventory(inventory);

        final TrashSession session = new TrashSession(player.getUniqueId(), player.getName(), inventory);
        sessions.put(sessionId, session);
        player.openInventory(inventory);
    }

    /** Opens the admin database view at the given page without a filter. */
    public void openAdminView(final Player player, final int page, final boolean explicitRequest) {
        openAdminView(player, page, explicitRequest, "");
    }

    /** Opens the admin database view, optionally restricted by a search filter. */
    public void openAdminView(final Player player, final int requestedPage, final boolean explicitRequest,
            final String rawSearchQuery) {
        // The filter is parsed and checked before any page is loaded. An empty string from the
        // unfiltered overload goes through the same path.
        final TrashSearchQuery searchQuery = TrashSearchQuery.parse(rawSearchQuery);
        if (!searchQuery.isValid()) {
            player.sendMessage(ChatColor.RED + "Invalid search filter. Sources: manual, auto, mob.");
            return;
        }

        // Pages are 1-based. Zero or a negative request is raised to 1 before querying.
        int safeRequestedPage = Math.max(1, requestedPage);
        PageData pageData;
        int maxPage;
        try {
            pageData = repository.loadPage(safeRequestedPage, ADMIN_PAGE_SIZE, searchQuery);
            maxPage = pageCount(pageData.getTotalEntries());
            // The first load reports the filtered total, which sets the last page. A page past the
            // end is rejected for explicit requests. Automatic ones, such as navigation or
            // refresh, fall back to the last page and load it a second time. For example, 50
            // entries give 2 pages, so a request for page 5 becomes page 2.
            if (safeRequestedPage > maxPage) {
                if (explicitRequest) {
                    player.sendMessage(ChatColor.RED + "That page does not exist. Last page: " + maxPage + ".");
                    return;
                }
                safeRequestedPage = maxPage;
                pageData = repository.loadPage(safeRequestedPage, ADMIN_PAGE_SIZE, searchQuery);
            }
        } catch (final StorageException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not load the recycled trash database view.", exception);
            player.sendMessage(ChatColor.RED + "The recycled trash database could not be read.");
            return;
        }

        final int page = safeRequestedPage;
        // The holder keeps the page, last page and raw filter text so navigation and refresh can
        // rebuild the same view later.
        final AdminViewHolder holder = new AdminViewHolder(page, maxPage, searchQuery.getOriginal());
        final String title = plugin.getConfig().getString("admin_title", "Recycled Trash - Page {page}")
                .replace("{page}", Integer.toString(page));
        final Inventory inventory = Bukkit.createInventory(holder, ADMIN_SIZE, safeTitle(title));
        holder.setInventory(inventory);

        final List<StoredTrashItem> items = pageData.getItems();
        // The entry recorded in the holder for each slot is what later clicks compare against. The
        // inventory only shows a decorated copy.
        for (int index = 0; index < items.size() && index < ADMIN_PAGE_SIZE; index++) {
            final StoredTrashItem item = items.get(index);
            holder.setEntry(index, item);
            inventory.setItem(index, adminDisplayItem(item));
        }
        fillNavigationRow(inventory, page, maxPage, searchQuery.getOriginal());
        player.openInventory(inventory);
    }

    /**
     * Counts every stored item with no search filter applied, so it can differ from a filtered
     * view's last page.
     */
    public int getAdminPageCount() throws StorageException {
        return pageCount(repository.countItems());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onTrashClose(final InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof TrashHolder)) {
            return;
        }

        final TrashHolder holder = (TrashHolder) event.getInventory().getHolder();
        // A null result means the session was already removed, for example cleared during
        // shutdown, so nothing is persisted twice. A non-player viewer is passed as null, which
        // makes any failure unable to return items.
        final TrashSession session = sessions.remove(holder.getSessionId());
        if (session == null) {
            return;
        }

        persistOrConfirmSession(
                session,
                event.getPlayer() instanceof Player ? (Player) event.getPlayer() : null);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onConfirmationClick(final InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof ConfirmTrashHolder)) {
            return;
        }
        // Every click anywhere in the confirmation view is cancelled, including clicks in the
        // player's own inventory, so no item can move in or out. Only the two button slots trigger
        // work.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        final int rawSlot = event.getRawSlot();
        if (rawSlot != CONFIRM_BUTTON_SLOT && rawSlot != CANCEL_BUTTON_SLOT) {
            return;
        }

        final Player player = (Player) event.getWhoClicked();
        final ConfirmTrashHolder holder = (ConfirmTrashHolder) event.getInventory().getHolder();
        // Only a true result from beginProcessing leads to a scheduled task. Every path in both
        // tasks then calls finishProcessing or markResolved.
        if (!holder.beginProcessing()) {
            return;
        }
        if (rawSlot == CONFIRM_BUTTON_SLOT) {
            schedulePendingConfirm(player, holder);
        } else {
            schedulePendingCancel(player, holder);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onConfirmationDrag(final InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof ConfirmTrashHolder) {
            event.setCancelled(true);
        }
    }

    /**
     * Runs at MONITOR and only sends a message. The pending submission stays in the repository
     * until it is confirmed or cancelled, and /trash reopens it through openTrash.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onConfirmationClose(final InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof ConfirmTrashHolder)) {
            return;
        }
        final ConfirmTrashHolder holder = (ConfirmTrashHolder) event.getInventory().getHolder();
        // The reminder is skipped once the holder is resolved, so the close that follows a
        // successful confirm or cancel stays silent.
        if (!holder.isResolved() && event.getPlayer() instanceof Player && !shuttingDown) {
            ((Player) event.getPlayer()).sendMessage(ChatColor.YELLOW
                    + "Your enchanted trash is still pending. Use /trash to reopen the confirmation.");
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onAdminClick(final InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof AdminViewHolder)) {
            return;
        }

        // Protect the database-view inventory's navigation while allowing the clicker's bottom inventory.
        if (!(event.getWhoClicked() instanceof Player)) {
            event.setCancelled(true);
            return;
        }
        // Raw slots from 54 up belong to the clicker's own inventory. Plain left and right clicks
        // there are allowed, and every other click type is cancelled.
        final int rawSlot = event.getRawSlot();
        if (rawSlot >= ADMIN_SIZE) {
            final ClickType click = event.getClick();
            if (click != ClickType.LEFT && click != ClickType.RIGHT) {
                event.setCancelled(true);
            }
            return;
        }

        event.setCancelled(true);
        // A negative raw slot is a click outside the window. It is already cancelled here and
        // ignored.
        if (rawSlot < 0) {
            return;
        }

        final Player player = (Player) event.getWhoClicked();
        final AdminViewHolder holder = (AdminViewHolder) event.getInventory().getHolder();
        // Previous acts only above page 1, and next only below the last page. Otherwise a click on
        // these slots falls through to the navigation-row check below and does nothing.
        if (rawSlot == PREVIOUS_SLOT && holder.getPage() > 1) {
            scheduleAdminPage(player, holder.getPage() - 1, holder.getSearchQuery());
            return;
        }
        if (rawSlot == NEXT_SLOT && holder.getPage() < holder.getMaxPage()) {
            scheduleAdminPage(player, holder.getPage() + 1, holder.getSearchQuery());
            return;
        }
        // The remaining navigation slots, 45-53, never map to entries.
        if (rawSlot >= ADMIN_PAGE_SIZE) {
            return;
        }

        final StoredTrashItem selected = holder.getEntry(rawSlot);
        if (selected == null) {
            return;
        }
        // Viewing needs no take permission here. The check is repeated inside the scheduled task
        // because permissions may change before it runs.
        if (!player.hasPermission("recycledtrash.admin.take")) {
            player.sendMessage(ChatColor.RED + "You have permission to view the database, but not to take items from it.");
            return;
        }

        final ClickType click = event.getClick();
        // Shift clicks move the whole stack into the player's inventory. Plain clicks put it on
        // the cursor. Other click types, such as number keys or drops, do nothing.
        final boolean toInventory = click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT;
        final boolean standardClick = click == ClickType.LEFT || click == ClickType.RIGHT;
        if (!toInventory && !standardClick) {
            return;
        }
        scheduleAdminTake(player, holder, rawSlot, selected, toInventory);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onAdminDrag(final InventoryDragEvent event) {
        if (!(event.getInventory().getHolder() instanceof AdminViewHolder)) {
            return;
        }
        // A drag is cancelled if any of its slots falls in the view's own 54 slots. Drags that
        // stay entirely in the player's inventory are allowed.
        for (final int rawSlot : event.getRawSlots()) {
            if (rawSlot < ADMIN_SIZE) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Sets the flag first so that sessions persisted from here on never reopen a confirmation
     * screen. Players viewing a bin are collected into a separate map before being closed. Each
     * close fires onTrashClose, which removes and persists that session while this method is still
     * running. Sessions still in the map afterwards are persisted directly, with a player only if
     * Bukkit still finds one online.
     */
    public void shutdown() {
        shuttingDown = true;

        final Map<UUID, Player> viewers = new HashMap<UUID, Player>();
        for (final TrashSession session : sessions.values()) {
            for (final HumanEntity viewer : session.getInventory().getViewers()) {
                if (viewer instanceof Player) {
                    final Player player = (Player) viewer;
                    viewers.put(player.getUniqueId(), player);
                }
            }
        }
        for (final Player viewer : viewers.values()) {
            viewer.closeInventory();
        }

        // The map is copied and then cleared, so a close event arriving later finds no session and
        // cannot store the same items again.
        final List<TrashSession> openSessions = new ArrayList<TrashSession>(sessions.values());
        sessions.clear();

        for (final TrashSession session : openSessions) {
            persistOrConfirmSession(session, Bukkit.getPlayer(session.getPlayerId()));
        }
    }

    /**
     * An empty bin stores nothing. With "trash_confirmation.enchanted_items" on (the default) and
     * at least one enchanted stack, the whole batch becomes a pending submission instead of a
     * manual batch. The items then live only in the repository until the player resolves it.
     */
    private void persistOrConfirmSession(final TrashSession session, final Player playerIfOnline) {
        final List<IndexedItem> items = collectItems(session.getInventory());
        if (items.isEmpty()) {
            return;
        }
        if (plugin.getConfig().getBoolean("trash_confirmation.enchanted_items", true)
                && containsEnchantedItem(items)) {
            final PendingSubmission pending;
            try {
                pending = repository.createPendingSubmission(session.getPlayerId(), session.getPlayerName(), items);
            } catch (final StorageException exception) {
                // The exception decides whether storage is known to hold nothing. Only then are
                // items handed back. Otherwise they are kept back, and the player, if online, is
                // told why.
                if (exception.isSafeToReturnItems()) {
                    plugin.getLogger().log(Level.SEVERE,
                            "Could not create an enchanted-item trash confirmation for "
                                    + session.getPlayerName() + ". Returning the items.", exception);
                    returnItems(playerIfOnline, items);
                } else {
                    plugin.getLogger().log(Level.SEVERE,
                            "Creating an enchanted-item confirmation entered an indeterminate disk state for "
                                    + session.getPlayerName() + ". Items were not returned to avoid duplication.",
                            exception);
                    if (playerIfOnline != null) {
                        playerIfOnline.sendMessage(ChatColor.DARK_RED
                                + "Trash confirmation storage failed in an unsafe disk state. Items were not returned to prevent duplication.");
                    }
                }
                return;
            }

            // The pending record already exists, so the screen is only a convenience. When it
            // isn't shown, /trash reopens it.
            if (playerIfOnline == null || !playerIfOnline.isOnline() || shuttingDown) {
                return;
            }
            // The screen opens on the next tick, after the current close has finished. Online
            // status and the shutdown flag are checked again then.
            Bukkit.getScheduler().runTask(plugin, new Runnable() {
                @Override public void run() {
                    if (playerIfOnline.isOnline() && !shuttingDown) {
                        openConfirmation(playerIfOnline, pending);
                    }
                }
            });
            return;
        }

        persistItems(session, playerIfOnline, items);
    }

    /**
     * Stores every collected stack as one batch tagged as a manual source, with the same rule as
     * above: items come back only when the exception marks the failure as safe.
     */
    private void persistItems(final TrashSession session, final Player playerIfOnline,
            final List<IndexedItem> items) {
        if (items.isEmpty()) {
            return;
        }
        try {
            repository.storeBatch(session.getPlayerId(), session.getPlayerName(), TrashSource.MANUAL, items);
        } catch (final StorageException exception) {
            if (exception.isSafeToReturnItems()) {
                plugin.getLogger().log(Level.SEVERE,
                        "Could not store trash for " + session.getPlayerName() + ". Returning the items.", exception);
                returnItems(playerIfOnline, items);
            } else {
                plugin.getLogger().log(Level.SEVERE,
                        "Trash storage entered an indeterminate disk state for " + session.getPlayerName()
                                + ". Items were not returned to avoid duplication.", exception);
                if (playerIfOnline != null) {
                    playerIfOnline.sendMessage(ChatColor.DARK_RED
                            + "Trash storage failed in an unsafe disk state. Items were not returned to prevent duplication. Check the server console.");
                }
            }
        }
    }

    /**
     * Counts both applied enchantments and stored ones, such as those on enchanted books. Stacks
     * without meta are skipped.
     */
    private boolean containsEnchantedItem(final List<IndexedItem> items) {
        for (final IndexedItem indexed : items) {
            final ItemMeta meta = indexed.getItem().getItemMeta();
            if (meta == null) {
                continue;
            }
            if (meta.hasEnchants()) {
                return true;
            }
            if (meta instanceof EnchantmentStorageMeta
                    && ((EnchantmentStorageMeta) meta).hasStoredEnchants()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows clones of at most 27 pending items in slots 0-26, then border panes, then the three
     * buttons. The buttons are written after the border so they replace the panes at 48-50. The
     * holder keeps only the pending id, which the confirm and cancel tasks resolve against the
     * repository.
     */
    private void openConfirmation(final Player player, final PendingSubmission pending) {
        final ConfirmTrashHolder holder = new ConfirmTrashHolder(pending.getId());
        final Inventory inventory = Bukkit.createInventory(holder, CONFIRM_SIZE,
                safeTitle(plugin.getConfig().getString("trash_confirmation.title", "Confirm enchanted trash")));
        holder.setInventory(inventory);

        int slot = 0;
        for (final ItemStack item : pending.getItems()) {
            if (slot >= TRASH_SIZE) {
                break;
            }
            inventory.setItem(slot++, item.clone());
        }
        final ItemStack border = pane(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int filler = TRASH_SIZE; filler < CONFIRM_SIZE; filler++) {
            inventory.setItem(filler, border.clone());
        }
        inventory.setItem(CONFIRM_BUTTON_SLOT,
                pane(Material.LIME_STAINED_GLASS_PANE, ChatColor.GREEN + "Confirm trash"));
        inventory.setItem(CONFIRM_INFO_SLOT,
                pane(Material.YELLOW_STAINED_GLASS_PANE, ChatColor.GOLD + "Enchanted item detected"));
        inventory.setItem(CANCEL_BUTTON_SLOT,
                pane(Material.RED_STAINED_GLASS_PANE, ChatColor.RED + "Cancel and return items"));
        player.openInventory(inventory);
    }

    /**
     * Runs one tick later. A false result from confirmPending means the submission was already
     * resolved elsewhere. Then the holder is released and the screen closed without a success
     * message.
     */
    private void schedulePendingConfirm(final Player player, final ConfirmTrashHolder holder) {
        Bukkit.getScheduler().runTask(plugin, new Runnable() {
            @Override public void run() {
                if (!player.isOnline() || shuttingDown) {
                    holder.finishProcessing();
                    return;
                }
                try {
                    if (!repository.confirmPending(holder.getPendingId())) {
                        holder.finishProcessing();
                        player.sendMessage(ChatColor.YELLOW
                                + "That pending trash submission was already resolved.");
                        player.closeInventory();
                        return;
                    }
                    // The holder is marked resolved before the close, so the close handler doesn't
                    // send the "still pending" reminder.
                    holder.markResolved();
                    player.closeInventory();
                    player.sendMessage(ChatColor.GREEN + "Enchanted trash confirmed and stored.");
                } catch (final StorageException exception) {
                    holder.finishProcessing();
                    plugin.getLogger().log(Level.SEVERE, "Could not confirm pending enchanted trash.", exception);
                    player.sendMessage(ChatColor.RED
                            + "The trash confirmation could not be stored. Nothing was duplicated; try again.");
                }
            }
        });
    }

    /**
     * Mirrors the confirm task. Items are returned only from what cancelPending gives back, so a
     * submission already resolved elsewhere returns nothing.
     */
    private void schedulePendingCancel(final Player player, final ConfirmTrashHolder holder) {
        Bukkit.getScheduler().runTask(plugin, new Runnable() {
            @Override public void run() {
                if (!player.isOnline() || shuttingDown) {
                    holder.finishProcessing();
                    return;
                }
                try {
                    final PendingSubmission pending = repository.cancelPending(holder.getPendingId());
                    if (pending == null) {
                        holder.finishProcessing();
                        player.sendMessage(ChatColor.YELLOW
                                + "That pending trash submission was already resolved.");
                        player.closeInventory();
                        return;
                    }
                    holder.markResolved();
                    player.closeInventory();
                    returnPendingItems(player, pending.getItems());
                    player.sendMessage(ChatColor.GREEN + "Trash cancelled. The items were returned to you.");
                } catch (final StorageException exception) {
                    holder.finishProcessing();
                    plugin.getLogger().log(Level.SEVERE, "Could not cancel pending enchanted trash.", exception);
                    player.sendMessage(ChatColor.RED
                            + "The trash confirmation could not be cancelled safely. Try again.");
                }
            }
        });
    }

    /**
     * Adds clones of each stack to the player's inventory. Whatever addItem reports as leftover is
     * dropped at the player's location, so nothing is lost when the inventory is full.
     */
    private void returnPendingItems(final Player player, final List<ItemStack> items) {
        for (final ItemStack item : items) {
            for (final ItemStack overflow : player.getInventory().addItem(item.clone()).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), overflow);
            }
        }
    }

    /**
     * Returns the bin's non-empty stacks with their slot indexes, in slot order. The list is only
     * allocated once a stack is found. An empty bin yields the shared empty list, which callers
     * check with isEmpty before any storage call.
     */
    private List<IndexedItem> collectItems(final Inventory inventory) {
        List<IndexedItem> items = null;
        for (int slot = 0; slot < TRASH_SIZE; slot++) {
            final ItemStack stack = inventory.getItem(slot);
            if (stack == null || stack.getType() == Material.AIR || stack.getAmount() <= 0) {
                continue;
            }
            if (items == null) {
                items = new ArrayList<IndexedItem>(TRASH_SIZE);
            }
            items.add(new IndexedItem(slot, stack));
        }
        return items == null ? Collections.<IndexedItem>emptyList() : items;
    }

    /**
     * With no player, the items are only logged as lost. Otherwise clones go into the inventory
     * and leftovers drop at the player's feet.
     */
    private void returnItems(final Player player, final List<IndexedItem> items) {
        if (player == null) {
            plugin.getLogger().severe("Trash storage failed while the player was unavailable. Items could not be returned safely.");
            return;
        }
        for (final IndexedItem indexed : items) {
            for (final ItemStack overflow : player.getInventory().addItem(indexed.getItem().clone()).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), overflow);
            }
        }
        player.sendMessage(ChatColor.RED + "Your trash could not be stored, so the items were returned to you.");
    }

    /**
     * Estimates whether the whole stack fits in the main storage slots. Each empty slot counts as
     * room for one full stack, and each similar stack counts its free space. For example, 64
     * cobblestone with max stack 64 against one similar stack of 40 and no empty slots leaves 64 -
     * 24 = 40, so the result is false.
     */
    private boolean canFit(final PlayerInventory inventory, final ItemStack item) {
        int remaining = item.getAmount();
        for (final ItemStack current : inventory.getStorageContents()) {
            if (current == null || current.getType() == Material.AIR) {
                remaining -= Math.max(1, item.getMaxStackSize());
            } else if (current.isSimilar(item)) {
                remaining -= Math.max(0, Math.max(1, current.getMaxStackSize()) - current.getAmount());
            }
            if (remaining <= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The click only captures which entry was seen. One tick later the task checks that the player
     * is still viewing this same inventory and that the slot still holds the same batch id and
     * source slot, since the page may have been refreshed or the entry taken in between.
     */
    private void scheduleAdminTake(final Player player, final AdminViewHolder holder, final int slot,
            final StoredTrashItem expected, final boolean shiftTake) {
        Bukkit.getScheduler().runTask(plugin, new Runnable() {
            @Override public void run() {
                if (!player.isOnline() || shuttingDown || !holder.getInventory().getViewers().contains(player)) {
                    return;
                }
                final StoredTrashItem current = holder.getEntry(slot);
                if (current == null || current.getBatchId() != expected.getBatchId()
                        || current.getSourceSlot() != expected.getSourceSlot()) {
                    return;
                }
                if (!player.hasPermission("recycledtrash.admin.take")) {
                    player.sendMessage(ChatColor.RED + "You no longer have permission to take items from the database.");
                    return;
                }
                // A shift-take needs room for the whole stack. A plain take needs an empty cursor
                // so nothing on the cursor is replaced.
                if (shiftTake) {
                    if (!canFit(player.getInventory(), current.getItem())) {
                        player.sendMessage(ChatColor.RED + "You need enough inventory space for that entire item stack.");
                        return;
                    }
                } else if (!isEmpty(player.getItemOnCursor())) {
                    player.sendMessage(ChatColor.RED + "Your cursor must be empty before taking an item.");
                    return;
                }

                final ItemStack taken;
                try {
                    // The repository removal comes before any item reaches the player. A null
                    // result means another taker got it first, so the page is reloaded instead.
                    taken = repository.takeItem(current.getBatchId(), current.getSourceSlot());
                } catch (final StorageException exception) {
                    plugin.getLogger().log(Level.SEVERE, "Could not remove an item from the recycled trash database.",
                            exception);
                    player.sendMessage(ChatColor.RED + "That item could not be taken because the database write failed.");
                    return;
                }
                if (taken == null) {
                    player.sendMessage(ChatColor.YELLOW + "That item was already taken. Refreshing the page.");
                    refreshAdminView(player, holder);
                    return;
                }

                // Inventory space was checked earlier, but if the inventory changed, any leftover
                // is dropped and logged rather than lost.
                if (shiftTake) {
                    final Map<Integer, ItemStack> overflow = player.getInventory().addItem(taken.clone());
                    if (!overflow.isEmpty()) {
                        for (final ItemStack dropped : overflow.values()) {
                            player.getWorld().dropItemNaturally(player.getLocation(), dropped);
                        }
                        plugin.getLogger().warning("An admin inventory changed during a Recycled Trash withdrawal; overflow was dropped at " + player.getName() + "'s feet.");
                    }
                } else {
                    player.setItemOnCursor(taken.clone());
                }

                // The slot is cleared locally before the refresh, so it shows empty even if the
                // reload fails.
                holder.setEntry(slot, null);
                holder.getInventory().setItem(slot, null);
                refreshAdminView(player, holder);
                player.updateInventory();
            }
        });
    }

    /**
     * Reloads the holder's page with its saved filter. If the new total shrinks the page count
     * below the current page, the view is reopened at the last page. For example, 91 entries give
     * 3 pages, and after one take 90 entries give 2, so page 3 becomes page 2. Otherwise the same
     * inventory is redrawn in place.
     */
    private void refreshAdminView(final Player player, final AdminViewHolder holder) {
        try {
            final TrashSearchQuery searchQuery = TrashSearchQuery.parse(holder.getSearchQuery());
            final PageData data = repository.loadPage(holder.getPage(), ADMIN_PAGE_SIZE, searchQuery);
            final int maxPage = pageCount(data.getTotalEntries());
            final int page = Math.min(holder.getPage(), maxPage);
            if (page != holder.getPage()) {
                openAdminView(player, page, false, holder.getSearchQuery());
                return;
            }

            final Inventory inventory = holder.getInventory();
            holder.setPageState(page, maxPage);
            // All 45 entry slots and holder entries are cleared before refilling, so slots the new
            // data doesn't reach end up empty.
            holder.clearEntries();
            for (int slot = 0; slot < ADMIN_PAGE_SIZE; slot++) {
                inventory.setItem(slot, null);
            }
            final List<StoredTrashItem> items = data.getItems();
            for (int index = 0; index < items.size(); index++) {
                final StoredTrashItem item = items.get(index);
                holder.setEntry(index, item);
                inventory.setItem(index, adminDisplayItem(item));
            }
            fillNavigationRow(inventory, page, maxPage, holder.getSearchQuery());
        } catch (final StorageException exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not refresh the recycled trash database view.", exception);
            player.sendMessage(ChatColor.RED + "The item was taken, but the database view could not be refreshed. Reopen it to update the page.");
        }
    }

    /**
     * Builds a clone for display, so the lore added below never touches the stored stack.
     * Provenance lines are added only when "admin_view.show_provenance" is on (the default) and
     * provenance exists. Any existing lore is kept and the history goes after a blank line.
     */
    private ItemStack adminDisplayItem(final StoredTrashItem stored) {
        final ItemStack display = stored.getItem().clone();
        if (!plugin.getConfig().getBoolean("admin_view.show_provenance", true)) {
            return display;
        }
        final Provenance provenance = stored.getProvenance();
        if (provenance == null) {
            // No provenance recorded; the item is shown unchanged.
            return display;
        }

        final ItemMeta meta = display.getItemMeta();
        if (meta == null) {
            return display;
        }
        final List<String> lore = meta.hasLore() && meta.getLore() != null
                ? new ArrayList<String>(meta.getLore()) : new ArrayList<String>();
        lore.add("");
        lore.add(ChatColor.DARK_GRAY + "Recycled Trash history");
        lore.add(ChatColor.GRAY + "Latest source: " + ChatColor.WHITE
                + provenance.getLatestSource().getDisplayName());
        // The player name is shown only when the latest source is manual.
        if (provenance.getLatestSource() == TrashSource.MANUAL) {
            lore.add(ChatColor.GRAY + "Latest player: " + ChatColor.WHITE + provenance.getLatestPlayerName());
        }
        if (provenance.getLatestTimestamp() > 0L) {
            lore.add(ChatColor.GRAY + "Latest stored: " + ChatColor.WHITE
                    + TIME_FORMAT.format(Instant.ofEpochMilli(provenance.getLatestTimestamp())));
        }
        if (provenance.getStoredEntries() > 1L) {
            lore.add(ChatColor.GRAY + "Stored entries: " + ChatColor.WHITE + provenance.getStoredEntries());
        }
        if (provenance.getContributorCount() > 1L) {
            lore.add(ChatColor.GRAY + "Contributors: " + ChatColor.WHITE + provenance.getContributorCount());
        }
        // The source mix is listed only when manual entries coexist with another source. For
        // example, 2 manual, 1 auto and 0 mob gives "2 manual, 1 auto, 0 mob".
        if (provenance.getManualEntries() > 0L
                && (provenance.getAutomaticEntries() > 0L || provenance.getMobDropEntries() > 0L)) {
            lore.add(ChatColor.GRAY + "Source mix: " + ChatColor.WHITE
                    + provenance.getManualEntries() + " manual, "
                    + provenance.getAutomaticEntries() + " auto, "
                    + provenance.getMobDropEntries() + " mob");
        }

        meta.setLore(lore);
        display.setItemMeta(meta);
        return display;
    }

    private boolean isEmpty(final ItemStack stack) {
        return stack == null || stack.getType() == Material.AIR || stack.getAmount() <= 0;
    }

    /**
     * Fills slots 45-53 with gray panes, then puts the previous and next buttons over them only
     * when those pages exist. The middle pane shows "Page x / y" and adds "(filtered)" for a
     * non-empty filter.
     */
    private void fillNavigationRow(final Inventory inventory, final int page, final int maxPage,
            final String searchQuery) {
        final ItemStack filler = pane(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int slot = ADMIN_PAGE_SIZE; slot < ADMIN_SIZE; slot++) {
            inventory.setItem(slot, filler.clone());
        }
        if (page > 1) {
            inventory.setItem(PREVIOUS_SLOT, pane(Material.RED_STAINED_GLASS_PANE,
                    ChatColor.RED + "Previous Page"));
        }
        String pageText = ChatColor.GOLD + "Page " + page + " / " + maxPage;
        if (searchQuery != null && !searchQuery.isEmpty()) {
            pageText += ChatColor.GRAY + " (filtered)";
        }
        inventory.setItem(PAGE_SLOT, pane(Material.YELLOW_STAINED_GLASS_PANE, pageText));
        if (page < maxPage) {
            inventory.setItem(NEXT_SLOT, pane(Material.LIME_STAINED_GLASS_PANE,
                    ChatColor.GREEN + "Next Page"));
        }
    }

    private ItemStack pane(final Material material, final String name) {
        final ItemStack item = new ItemStack(material);
        final ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Navigation opens a fresh inventory one tick after the click that asked for it, as a
     * non-explicit request, so an out-of-range page falls back to the last page.
     */
    private void scheduleAdminPage(final Player player, final int page, final String searchQuery) {
        Bukkit.getScheduler().runTask(plugin, new Runnable() {
            @Override public void run() {
                if (player.isOnline()) {
                    openAdminView(player, page, false, searchQuery);
                }
            }
        });
    }

    /**
     * Rounds up, with at least one page. 0 entries give 1 page, 45 give 1, and 46 give 2. Counts
     * past the int range are capped.
     */
    private int pageCount(final long entries) {
        final long pages = Math.max(1L, (entries + ADMIN_PAGE_SIZE - 1L) / ADMIN_PAGE_SIZE);
        return pages > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) pages;
    }

    /**
     * Turns '&' codes into color codes and then cuts the result to 32 characters. The color codes
     * count toward that length. A null title becomes empty.
     */
    private String safeTitle(final String title) {
        final String colored = ChatColor.translateAlternateColorCodes('&', title == null ? "" : title);
        return colored.length() <= 32 ? colored : colored.substring(0, 32);
    }
}
