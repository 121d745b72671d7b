/*
 * Builds the /worldlink command tree when Forge fires its command-registration event, and routes
 * each leaf to a static handler in this class. The transfer items on, off and status leaves write
 * or read the WorldLinkConfig.PLAYER_DATA_TRANSFER_ENABLED flag. The player pending and player
 * inspect leaves only read pending-transfer records from the backend that
 * WorldLinkTransferStorageManager.getStorage() returns, fetched again on each run. Player recover
 * hands a parsed transfer UUID and an online player to WorldLinkAdminTransferRecovery.recover.
 * Every handler reports through the command source and returns 1 on success and 0 on any rejected
 * or failed path, and all of them share the name, timestamp and age helpers at the bottom.
 */
package com.lanlevio.worldlink.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.lanlevio.worldlink.WorldLinkMod;
import com.lanlevio.worldlink.config.WorldLinkConfig;
import com.lanlevio.worldlink.player.WorldLinkPersistentTransferStorage;
import com.lanlevio.worldlink.player.transfer.WorldLinkAdminTransferRecovery;
import com.lanlevio.worldlink.player.transfer.WorldLinkTransferStorage;
import com.lanlevio.worldlink.player.transfer.WorldLinkTransferStorageManager;

import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "worldlink")
public final class WorldLinkCommands {

    /**
     * Level passed to every requires predicate in the tree. The "player" and "pending" literals
     * carry no predicate, so the self form of pending is open to any source. Naming another
     * player, inspect, recover and the whole transfer branch, status included, are all guarded.
     */
    private static final int REQUIRED_PERMISSION_LEVEL = 2;

    /**
     * Shared immutable formatter. Locale.ROOT keeps output independent of the server locale, and
     * the zone is taken once from the JVM default when the class initialises, so times print in
     * server-local time with a zone abbreviation.
     */
    private static final DateTimeFormatter TIME_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z", Locale.ROOT)
                    .withZone(ZoneId.systemDefault());

    /**
     * Holder of static members only; the private constructor keeps it from being instantiated.
     */
    private WorldLinkCommands() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Tree shape: worldlink player pending [player], worldlink player inspect <transferId>,
        // worldlink player recover <transferId> <player>, and worldlink transfer items
        // on|off|status. The argument names here are the keys the handlers read back with
        // getString and the entity lookup, so renaming one side alone makes that lookup fail at
        // run time. transferId is taken as a single word and only parsed into a UUID inside the
        // handlers, so malformed ids reach them and are rejected there.
        event.getDispatcher().register(
                Commands.m_82127_("worldlink")
                        .then(Commands.m_82127_("player")
                                // Without an argument, "pending" targets the executing player.
                                .then(Commands.m_82127_("pending")
                                        .executes(WorldLinkCommands::pendingSelf)
                                        .then(Commands.m_82129_(
                                                        "player",
                                                        StringArgumentType.word()
                                                )
                                                .requires(source -> source.m_6761_(REQUIRED_PERMISSION_LEVEL))
                                                .executes(WorldLinkCommands::pendingPlayer)))
                                .then(Commands.m_82127_("inspect")
                                        .requires(source -> source.m_6761_(REQUIRED_PERMISSION_LEVEL))
                                        .then(Commands.m_82129_(
                                                        "transferId",
                                                        StringArgumentType.word()
                                                )
                                                .executes(WorldLinkCommands::inspectTransfer)))
                                .then(Commands.m_82127_("recover")
                                        .requires(source -> source.m_6761_(REQUIRED_PERMISSION_LEVEL))
                                        .then(Commands.m_82129_(
                                                        "transferId",
                                                        StringArgumentType.word()
                                                )
                                                .then(Commands.m_82129_(
                                                                "player",
                                                                EntityArgument.m_91466_()
                                                        )
                                                        .executes(WorldLinkCommands::recoverTransfer)))))
                        .then(Commands.m_82127_("transfer")
                                .requires(source -> source.m_6761_(REQUIRED_PERMISSION_LEVEL))
                                .then(Commands.m_82127_("items")
                                        .then(Commands.m_82127_("on")
                                                .executes(WorldLinkCommands::enablePlayerDataTransfer))
                                        .then(Commands.m_82127_("off")
                                                .executes(WorldLinkCommands::disablePlayerDataTransfer))
                                        .then(Commands.m_82127_("status")
                                                .executes(WorldLinkCommands::showPlayerDataTransferStatus))))
        );

        // Logged once per registration event, after the dispatcher has accepted the tree.
        WorldLinkMod.LOGGER.info("[WorldLink] Administrative commands registered.");
    }

    /**
     * Turns the transfer flag on and confirms it. The flag is written before any message is sent,
     * so an exception from set ends the command without a success message; once set returns there
     * is no failure path and the result is always 1.
     */
    private static int enablePlayerDataTransfer(
            CommandContext<CommandSourceStack> context
    ) {
        CommandSourceStack source = context.getSource();

        WorldLinkConfig.PLAYER_DATA_TRANSFER_ENABLED.set(true);

        source.m_288197_(
                () -> Component.m_237113_(
                        "§a[WorldLink] Player-data transfer enabled."
                ),
                true
        );

        source.m_288197_(
                () -> Component.m_237113_(
                        "§7Players will transfer player data normally during WorldLink travel."
                ),
                false
        );

        // Logged so the server log records the change alongside the chat output.
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Operator enabled player-data transfer."
        );
        return 1;
    }

    /**
     * Mirror of enablePlayerDataTransfer with the flag set to false, keeping the same order of
     * write, messages, then log.
     */
    private static int disablePlayerDataTransfer(
        CommandContext<CommandSourceStack> context
    ) {
        CommandSourceStack source = context.getSource();

        WorldLinkConfig.PLAYER_DATA_TRANSFER_ENABLED.set(false);

        source.m_288197_(
                () -> Component.m_237113_(
                        "§e[WorldLink] Player-data transfer disabled."
                ),
                true
        );

        source.m_288197_(
                () -> Component.m_237113_(
                        "§7Players will leave transferable player data behind during WorldLink travel."
                ),
                false
        );

        WorldLinkMod.LOGGER.info(
                "[WorldLink] Operator disabled player-data transfer."
        );
        return 1;
    }

    /**
     * Read-only report of the flag; it never changes configuration.
     */
    private static int showPlayerDataTransferStatus(
         CommandContext<CommandSourceStack> context
    ) {
       CommandSourceStack source = context.getSource();
        // Read once into a local so the headline and the travel-policy line below agree even if
        // the flag changes between the two sends.
        boolean enabled = WorldLinkConfig.PLAYER_DATA_TRANSFER_ENABLED.get();

        if (enabled) {
            source.m_288197_(
                    () -> Component.m_237113_(
                            "§a[WorldLink] Player-data transfer is ENABLED."
                    ),
                    false
            );
        } else {
            source.m_288197_(
                    () -> Component.m_237113_(
                            "§e[WorldLink] Player-data transfer is DISABLED."
                    ),
                    false
            );
        }

        // The policy text follows the same local, so ENABLED always pairs with "packed" and
        // DISABLED with "left behind".
        source.m_288197_(
                () -> Component.m_237113_(
                        enabled
                                ? "§7Travel policy: transferable player data will be packed."
                                : "§7Travel policy: transferable player data will be left behind."
                ),
                false
        );

        return 1;
    }

    /**
     * Self form of pending: takes the UUID and name from the executing player's profile and shares
     * the listing logic with the named form.
     */
    private static int pendingSelf(
            CommandContext<CommandSourceStack> context
    ) {
        CommandSourceStack source = context.getSource();

        ServerPlayer player;
        // Any exception while getting the player from the source is turned into the player-only
        // error and a 0 result instead of propagating.
        try {
            player = source.m_81375_();
        } catch (Exception exception) {
            source.m_81352_(
                    Component.m_237113_(
                            "[WorldLink] This form of the command must be run by a player."
                    )
            );
            return 0;
        }

        GameProfile profile = player.m_36316_();

        // A profile with a null id is not checked here; showPendingTransfers rejects a null UUID
        // itself.
        return showPendingTransfers(
                source,
                profile.getId(),
                profile.getName()
        );
    }

    /**
     * Named form of pending: resolves the typed name to a GameProfile through the server's profile
     * lookup, then delegates to showPendingTransfers.
     */
    private static int pendingPlayer(
            CommandContext<CommandSourceStack> context
    ) {
        CommandSourceStack source = context.getSource();

        String playerName = StringArgumentType.getString(
                context,
                "player"
        );

        // Kept ahead of the lookup so null or blank input gets its own message rather than a
        // failed lookup.
        if (playerName == null || playerName.isBlank()) {
            source.m_81352_(
                    Component.m_237113_(
                            "[WorldLink] Player name cannot be blank."
                    )
            );
            return 0;
        }

        // The name is trimmed here and again in the error below, so both use the same text; the
        // lookup yields an Optional that is empty when no profile matches.
        Optional<GameProfile> profileOptional = source.m_81377_()
                .m_129927_()
                .m_10996_(playerName.trim());

        if (profileOptional.isEmpty()) {
            source.m_81352_(
                    Component.m_237113_(
                            "[WorldLink] No known player profile found for "
                                    + playerName.trim()
                                    + "."
                    )
            );
            return 0;
        }

        GameProfile profile = profileOptional.get();

        // A profile without a UUID cannot key the storage query, so it is rejected here with the
        // profile's name rather than the generic missing-UUID message in showPendingTransfers.
        if (profile.getId() == null) {
            source.m_81352_(
                    Component.m_237113_(
                            "[WorldLink] Known player profile has no UUID: "
                                    + safePlayerName(profile.getName())
                    )
            );
            return 0;
        }

        // By this point the id is non-null, so the UUID check inside showPendingTransfers cannot
        // fail on this path.
        return showPendingTransfers(
                source,
                profile.getId(),
                profile.getName()
        );
    }

    /**
     * Lists one player's pending transfers without modifying them. Steps run in a fixed order:
     * UUID check, storage creation, discovery call, result and status checks, then listing. Each
     * failing step sends one error, logs when an exception is involved, and returns 0 before the
     * next step can run on bad data.
     */
    private static int showPendingTransfers(
            CommandSourceStack source,
            UUID playerUuid,
            String playerName
    ) {
        if (playerUuid == null) {
            source.m_81352_(
                    Component.m_237113_(
                            "[WorldLink] Cannot inspect pending transfers without a player UUID."
                    )
            );
            return 0;
        }

        WorldLinkTransferStorage storage;
        try {
            // The backend is obtained on every call; a RuntimeException while creating it is
            // logged with its stack trace while the operator sees only a short message.
            storage = WorldLinkTransferStorageManager.getStorage();
        } catch (RuntimeException exception) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Could not create transfer-storage backend for pending-transfer discovery.",
                    exception
            );

            source.m_81352_(
                    Component.m_237113_(
                            "[WorldLink] Transfer storage is unavailable."
                    )
            );
            return 0;
        }

        WorldLinkTransferStorage.PendingTransferDiscoveryResult result;
        try {
            // Discovery failures are logged with the cleaned player name and the UUID, so a log
            // entry can be matched to the request.
            result = storage.findPendingTransfersForPlayer(playerUuid);
        } catch (RuntimeException exception) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Pending-transfer discovery failed for player {} ({}).",
                    safePlayerName(playerName),
                    playerUuid,
                    exception
            );

            source.m_81352_(
                    Component.m_237113_(
                            "[WorldLink] Pending-transfer discovery failed."
                    )
            );
            return 0;
        }

        // A null result is treated as a failure, not as "no transfers".
        if (result == null) {
            source.m_81352_(
                    Component.m_237113_(
                            "[WorldLink] Transfer storage returned no discovery result."
                    )
            );
            return 0;
        }

        WorldLinkTransferStorage.PendingTransferDiscoveryStatus status =
                result.status();

        // A missing status is mapped to ERROR so it falls through to the generic branch below; for
        // example, a null status skips the UNSUPPORTED and INVALID checks and prints "failed with
        // status: ERROR".
        if (status == null) {
            status = WorldLinkTransferStorage.PendingTransferDiscoveryStatus.ERROR;
        }

        // UNSUPPORTED and INVALID get their own wording; every other non-SUCCESS status is printed
        // by its enum name.
        if (status == WorldLinkTransferStorage.PendingTransferDiscoveryStatus.UNSUPPORTED) {
            source.m_81352_(
                    Component.m_237113_(
                            "[WorldLink] The configured transfer-storage backend does not support player-based pending-transfer discovery."
                    )
            );
            return 0;
        }

        if (status == WorldLinkTransferStorage.PendingTransferDiscoveryStatus.INVALID) {
            source.m_81352_(
                    Component.m_237113_(
                            "[WorldLink] Pending-transfer discovery request was invalid."
                    )
            );
            return 0;
        }

        if (status != WorldLinkTransferStorage.PendingTransferDiscoveryStatus.SUCCESS) {
            source.m_81352_(
                    Component.m_237113_(
                            "[WorldLink] Pending-transfer discovery failed with status: "
                                    + status.name()
                    )
            );
            return 0;
        }

        // The list may be null even on SUCCESS; the check below treats null the same as an empty
        // list.
        List<WorldLinkPersistentTransferStorage.StoredTransfer> transfers =
                result.transfers();

        // The header is sent before the empty check, so both outcomes start with the player's name
        // and UUID.
        source.m_288197_(
                () -> Component.m_237113_(
                        "§a[WorldLink] Pending transfers for §f"
                                + safePlayerName(playerName)
                                + " §7("
                                + playerUuid
                                + ")"
                ),
                false
        );

        // The empty case ends here with 1, because finding nothing is still a successful
        // discovery.
        if (transfers == null || transfers.isEmpty()) {
            source.m_288197_(
                    () -> Component.m_237113_(
                            "§7No pending transfers found."
                    ),
                    false
            );

            source.m_288197_(
                    () -> Component.m_237113_(
                            "§a[WorldLink] Discovery complete. No transfer state was modified."
                    ),
                    false
            );

            WorldLinkMod.LOGGER.info(
                    "[WorldLink] Pending-transfer discovery found no transfers for player {} ({}).",
                    safePlayerName(playerName),
                    playerUuid
            );
            return 1;
        }

        for (WorldLinkPersistentTransferStorage.StoredTransfer transfer : transfers) {
            // Null entries in the list are skipped without printing a line.
            if (transfer == null) {
                continue;
            }

            long createdAtMillis = transfer.createdAtMillis();
            // Age clamps a creation time in the future to zero before integer division, so a
            // skewed clock shows "0s" instead of a negative age. For example, a record 90_500 ms
            // old gives 90 s, which formatAge shows as "1m 30s".
            long ageSeconds = Math.max(
                    0L,
                    System.currentTimeMillis() - createdAtMillis
            ) / 1000L;

            // The lambda captures this iteration's transfer and the two computed locals, which are
            // effectively final, so each line shows its own record; a creation time of zero or
            // below prints "<invalid>".
            source.m_288197_(
                    () -> Component.m_237113_(
                            "§7- §f" + transfer.transferId()
                                    + " §8| §7Created: §f"
                                    + formatTimestamp(createdAtMillis)
                                    + " §8| §7Age: §f"
                                    + formatAge(ageSeconds)
                    ),
                    false
            );
        }

        source.m_288197_(
                () -> Component.m_237113_(
                        "§7Total pending transfers: §f" + transfers.size()
                ),
                false
        );

        source.m_288197_(
                () -> Component.m_237113_(
                        "§a[WorldLink] Discovery complete. No transfer state was modified."
                ),
                false
        );

        // The log entry repeats the count and the player identity, so operator lookups appear in
        // the server log and not only in chat.
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Pending-transfer discovery found {} transfer(s) for player {} ({}).",
                transfers.size(),
                safePlayerName(playerName),
                playerUuid
        );

        return 1;
    }

    /**
     * Recovery runs in order: parse the transfer UUID, resolve the online target, call
     * WorldLinkAdminTransferRecovery.recover, then report. Parsing first means a malformed id is
     * rejected before any entity is resolved.
     */
    private static int recoverTransfer(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();

        String rawTransferId = StringArgumentType.getString(context, "transferId");

        UUID transferId;
        try {
            // UUID.fromString throws IllegalArgumentException for text that is not in UUID form;
            // the raw text is echoed back so the operator sees what was typed.
            transferId = UUID.fromString(rawTransferId);
        } catch (IllegalArgumentException exception) {
            source.m_81352_(Component.m_237113_(
                    "[WorldLink] Invalid transfer UUID: " + rawTransferId
            ));
            return 0;
        }

        ServerPlayer targetPlayer;
        try {
            // Any exception from resolving the entity argument is reported as the online-player
            // requirement, and the method returns 0.
            targetPlayer = EntityArgument.m_91474_(context, "player");
        } catch (Exception exception) {
            source.m_81352_(Component.m_237113_(
                    "[WorldLink] Recovery target must be an online player."
            ));
            return 0;
        }

        WorldLinkAdminTransferRecovery.RecoveryResult result;
        try {
            // Throwable is caught, not just RuntimeException, so even an Error thrown inside
            // recovery is logged with its stack trace and becomes a 0 result instead of escaping
            // the command.
            result = WorldLinkAdminTransferRecovery.recover(targetPlayer, transferId);
        } catch (Throwable throwable) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Unexpected exception while executing administrative recovery for transfer {}.",
                    transferId,
                    throwable
            );

            source.m_81352_(Component.m_237113_(
                    "[WorldLink] Administrative transfer recovery failed unexpectedly. " +
                            "The pending transfer was not intentionally consumed by the command."
            ));
            return 0;
        }

        // A null result or null status is rejected before isSuccess is called, so the failure
        // branch below can always call status().name().
        if (result == null || result.status() == null) {
            source.m_81352_(Component.m_237113_(
                    "[WorldLink] Administrative transfer recovery returned no valid result."
            ));
            return 0;
        }

        // Success prints four lines, and only the first passes true to m_288197_. The player name
        // is read from the target's profile when the message is built.
        if (result.isSuccess()) {
            source.m_288197_(
                    () -> Component.m_237113_(
                            "§a[WorldLink] Player transfer recovered successfully."
                    ),
                    true
            );

            source.m_288197_(
                    () -> Component.m_237113_(
                            "§7Transfer: §f" + transferId
                    ),
                    false
            );

            source.m_288197_(
                    () -> Component.m_237113_(
                            "§7Player: §f" + targetPlayer.m_36316_().getName()
                    ),
                    false
            );

            source.m_288197_(
                    () -> Component.m_237113_(
                            "§a[WorldLink] Restore verification passed. Pending transfer consumed."
                    ),
                    false
            );

            return 1;
        }

        // Any non-success status is printed by its enum name, followed by a second line. Both
        // lines go through m_81352_ and the method returns 0.
        source.m_81352_(Component.m_237113_(
                "[WorldLink] Player transfer recovery failed: " + result.status().name()
        ));

        source.m_81352_(Component.m_237113_(
                "[WorldLink] Transfer was not intentionally consumed by the recovery path."
        ));

        return 0;
    }

    /**
     * Reads one pending transfer by id and prints its stored fields without modifying it. It
     * follows the same guard order as showPendingTransfers: parse, storage, read, result checks,
     * then output, with each failure returning 0.
     */
    private static int inspectTransfer(
            CommandContext<CommandSourceStack> context
    ) {
        CommandSourceStack source = context.getSource();

        String rawTransferId = StringArgumentType.getString(
                context,
                "transferId"
        );

        UUID transferId;
        try {
            transferId = UUID.fromString(rawTransferId);
        } catch (IllegalArgumentException exception) {
            source.m_81352_(
                    Component.m_237113_(
                            "[WorldLink] Invalid transfer UUID: "
                                    + rawTransferId
                    )
            );
            return 0;
        }

        WorldLinkTransferStorage storage;
        try {
            // A new backend is obtained here just as in showPendingTransfers; creation failures
            // are logged and shown as unavailable storage.
            storage = WorldLinkTransferStorageManager.getStorage();
        } catch (RuntimeException exception) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Could not create transfer-storage backend for administrative inspection.",
                    exception
            );

            source.m_81352_(
                    Component.m_237113_(
                            "[WorldLink] Transfer storage is unavailable."
                    )
            );
            return 0;
        }

        WorldLinkPersistentTransferStorage.PendingTransferReadResult result;
        try {
            result = storage.readPendingTransferResult(transferId);
        } catch (RuntimeException exception) {
            WorldLinkMod.LOGGER.error(
                    "[WorldLink] Administrative inspection failed for transfer {}.",
                    transferId,
                    exception
            );

            source.m_81352_(
                    Component.m_237113_(
                            "[WorldLink] Transfer inspection failed."
                    )
            );
            return 0;
        }

        // A null result means the backend gave no answer at all, which is distinct from a failing
        // status.
        if (result == null) {
            source.m_81352_(
                    Component.m_237113_(
                            "[WorldLink] Transfer storage returned no inspection result."
                    )
            );
            return 0;
        }

        if (!result.isSuccess()) {
            // Pending discovery maps a null status to ERROR, but here a null status is shown as
            // the text "INVALID". Any other failing status is shown by its enum name next to the
            // requested id.
            String status = result.status() == null
                    ? "INVALID"
                    : result.status().name();

            source.m_81352_(
                    Component.m_237113_(
                            "[WorldLink] Transfer "
                                    + transferId
                                    + " status: "
                                    + status
                    )
            );
            return 0;
        }

        WorldLinkPersistentTransferStorage.StoredTransfer transfer =
                result.transfer();

        // SUCCESS without a record is still rejected, so every field access below works on a
        // non-null transfer.
        if (transfer == null) {
            source.m_81352_(
                    Component.m_237113_(
                            "[WorldLink] Transfer "
                                    + transferId
                                    + " reported SUCCESS without transfer data."
                    )
            );
            return 0;
        }

        // Same age rule as the pending listing: negative differences clamp to 0 and milliseconds
        // truncate to whole seconds. For example, 3_605_999 ms gives 3605 s, shown as "1h 0m 5s".
        long createdAtMillis = transfer.createdAtMillis();
        long ageSeconds = Math.max(
                0L,
                System.currentTimeMillis() - createdAtMillis
        ) / 1000L;

        source.m_288197_(
                () -> Component.m_237113_(
                        "§a[WorldLink] Pending transfer inspection"
                ),
                false
        );

        source.m_288197_(
                () -> Component.m_237113_(
                        "§7Transfer ID: §f"
                                + transfer.transferId()
                ),
                false
        );

        source.m_288197_(
                () -> Component.m_237113_(
                        "§7Player: §f"
                                + safePlayerName(transfer.playerName())
                ),
                false
        );

        source.m_288197_(
                () -> Component.m_237113_(
                        "§7Player UUID: §f"
                                + transfer.playerUuid()
                ),
                false
        );

        source.m_288197_(
                () -> Component.m_237113_(
                        "§7Created: §f"
                                + formatTimestamp(createdAtMillis)
                ),
                false
        );

        source.m_288197_(
                () -> Component.m_237113_(
                        "§7Age: §f"
                                + formatAge(ageSeconds)
                ),
                false
        );

        source.m_288197_(
                () -> Component.m_237113_(
                        "§7Storage format: §f"
                                + transfer.storageFormatVersion()
                ),
                false
        );

        // Copied into a local so the lambdas below capture one effectively final value; a null
        // path gets its own "not applicable" line instead of printing null.
        Path filePath = transfer.filePath();

        if (filePath != null) {
            source.m_288197_(
                    () -> Component.m_237113_(
                            "§7Storage file: §f"
                                    + filePath
                    ),
                    false
            );
        } else {
            source.m_288197_(
                    () -> Component.m_237113_(
                            "§7Storage file: §8not applicable for this backend"
                    ),
                    false
            );
        }

        source.m_288197_(
                () -> Component.m_237113_(
                        "§a[WorldLink] Inspection complete. No transfer state was modified."
                ),
                false
        );

        // Logged with the id taken from the stored record rather than from the typed argument.
        WorldLinkMod.LOGGER.info(
                "[WorldLink] Operator inspected pending transfer {} for player {} ({}).",
                transfer.transferId(),
                safePlayerName(transfer.playerName()),
                transfer.playerUuid()
        );

        return 1;
    }

    /**
     * Null or blank becomes "<unknown>"; otherwise surrounding whitespace is removed, so "  abc "
     * prints as "abc". Used wherever a name in chat or the log may be missing.
     */
    private static String safePlayerName(String playerName) {
        if (playerName == null || playerName.isBlank()) {
            return "<unknown>";
        }

        return playerName.trim();
    }

    /**
     * Zero or negative epoch values print "<invalid>" rather than a formatted epoch-start time;
     * all others go through TIME_FORMATTER in the server's default zone.
     */
    private static String formatTimestamp(long epochMillis) {
        if (epochMillis <= 0L) {
            return "<invalid>";
        }

        return TIME_FORMATTER.format(
                Instant.ofEpochMilli(epochMillis)
        );
    }

    /**
     * Splits seconds into days, hours, minutes and seconds and drops only leading zero units,
     * keeping zeros in the middle: 90_061 gives "1d 1h 1m 1s", 3_605 gives "1h 0m 5s", and 59
     * gives "59s". Negative input is clamped to 0 and prints "0s".
     */
    private static String formatAge(long totalSeconds) {
        long remaining = Math.max(0L, totalSeconds);

        // Each step divides by the unit's length in seconds and keeps the remainder for the next
        // step, so hours stay below 24 and minutes and seconds below 60.
        long days = remaining / 86_400L;
        remaining %= 86_400L;

        long hours = remaining / 3_600L;
        remaining %= 3_600L;

        long minutes = remaining / 60L;
        remaining %= 60L;

        long seconds = remaining;

        // The first non-zero unit decides which format is returned, and the smaller units are
        // always printed after it even when they are zero.
        if (days > 0L) {
            return days + "d "
                    + hours + "h "
                    + minutes + "m "
                    + seconds + "s";
        }

        if (hours > 0L) {
            return hours + "h "
                    + minutes + "m "
                    + seconds + "s";
        }

        if (minutes > 0L) {
            return minutes + "m "
                    + seconds + "s";
        }

        return seconds + "s";
    }
}
