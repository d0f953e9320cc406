package io.github.branelia.lantea.blockentity;

import io.github.branelia.lantea.core.heliopolis.Book;
import io.github.branelia.lantea.network.packet.BookC2S;
import io.github.branelia.lantea.registry.LanteaBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The book's turning state: it opens on a touch, turns its pages, and closes itself
 * when nobody has stood in the room for a while.
 */
public class HeliopolisDeviceBlockEntity extends BlockEntity {
	private static final String KEY_OPENED = "BookOpened";
	private static final String KEY_PAGE = "BookPage";
	private static final String KEY_FROM = "BookFrom";
	private static final String KEY_TURNED = "BookTurned";
	private static final String KEY_CLOSED = "BookClosed";
	private static final String SHOWN_HINT = "lantea:shown_book_hint";
	private Book.State book = Book.State.SHUT;

	/** Server upkeep: the last game time somebody stood in the room. */
	private long lastSeen;

	public HeliopolisDeviceBlockEntity(BlockPos pos, BlockState state) {
		super(LanteaBlockEntities.HELIOPOLIS_DEVICE.get(), pos, state);
	}

	public Book.State book() {
		return book;
	}

	/** The room around the device: 8 blocks sideways, from one block below to 15 above. */
	public AABB room() {
		var pos = getBlockPos();
		var reach = 8.0;
		// x and z run from pos - 8 to pos + 8, and y from one below to 15 above.
		return new AABB(
				pos.getX() - reach, pos.getY() - 1, pos.getZ() - reach,
				pos.getX() + reach, pos.getY() + 12 + 3, pos.getZ() + reach);
	}

	/** Applies a touch or a page turn from a player standing in the room. */
	public void clicked(ServerPlayer player, BookC2S.Action action) {
		// Clicks from players outside the room are ignored.
		if (level == null || !room().contains(player.position())) {
			return;
		}
		var now = level.getGameTime();
		var next = action == BookC2S.Action.TOUCH ? book.touched(now, Book.PAGES)
				: book.turn(now, action == BookC2S.Action.BACK, Book.PAGES);
		// If the same state object comes back, nothing changes: no update is sent and lastSeen
		// stays as it was.
		if (next == book) {
			return;
		}

		// This is read before set replaces the state, since it needs the state before the click.
		var opening = !book.open() || book.closed(now);
		set(next);
		lastSeen = now;

		if (opening) {
			hint(player);
		}
	}

	/** Shows the book hint once per player, remembered in the player's persisted data. */
	private static void hint(ServerPlayer player) {
		var data = player.getPersistentData();
		// The compound is created if missing, so the flag written into it is kept with the
		// player's data.
		if (!data.contains("PlayerPersisted", Tag.TAG_COMPOUND)) {
			data.put("PlayerPersisted", new CompoundTag());
		}
		var kept = data.getCompound("PlayerPersisted");
		// The flag is set before the message is shown, so each player sees the hint once.
		if (!kept.getBoolean(SHOWN_HINT)) {
			kept.putBoolean(SHOWN_HINT, true);
			player.displayClientMessage(Component.translatable("lantea.heliopolis.book.hint"), false);
		}
	}

	public void serverTick() {
		if (level == null || !book.open()) {
			return;
		}
		var now = level.getGameTime();
		// When closing has finished, the book resets to shut and sends that state to clients.
		if (book.closed(now)) {
			set(Book.State.SHUT);
			return;
		}
		// Presence is checked once every 20 ticks, so lastSeen only advances in 20-tick steps.
		if (now % 20 != 0) {
			return;
		}
		// An open book with nobody reading it closes itself after half a minute.
		if (!level.getEntitiesOfClass(Player.class, room(), player -> !player.isSpectator()).isEmpty()) {
			// The 600-tick limit below counts from here. The rebuilt state keeps from equal to
			// page, so no turn is in progress, and closes from now.
			lastSeen = now;
		} else if (!book.closing() && now - lastSeen > Book.EMPTY) {
			set(new Book.State(book.openedAt(), book.page(), book.page(), book.turnedAt(), now));
		}
	}

	private void set(Book.State next) {
		book = next;
		if (level != null) {
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
		}
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// These keys must match loadAdditional, which rebuilds the state from them on the client.
		var tag = super.getUpdateTag(registries);
		tag.putLong(KEY_OPENED, book.openedAt());
		tag.putInt(KEY_PAGE, book.page());
		tag.putInt(KEY_FROM, book.from());
		tag.putLong(KEY_TURNED, book.turnedAt());
		tag.putLong(KEY_CLOSED, book.closedAt());
		return tag;
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		// Without the opened key, the current state is left as it is.
		if (tag.contains(KEY_OPENED)) {
			book = new Book.State(tag.getLong(KEY_OPENED), tag.getInt(KEY_PAGE), tag.getInt(KEY_FROM), tag.getLong(KEY_TURNED), tag.getLong(KEY_CLOSED));
		}
	}

	/** 9 blocks sideways and 16 up, for the renderer's frustum. */
	public AABB renderBounds() {
		var reach = 9.0;
		var pos = getBlockPos();
		return new AABB(pos.getX() - reach, pos.getY(), pos.getZ() - reach, pos.getX() + reach, pos.getY() + 12 + 4, pos.getZ() + reach);
	}
}
