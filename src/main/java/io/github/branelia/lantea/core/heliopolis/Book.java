/*
 * Keeps a book's timeline as an immutable State of tick stamps, where -1 means not yet, and turns
 * it into animation times. touched and turn return either a new State or the same one; the static
 * helpers then read that State at a possibly fractional now to find when the opening stream runs,
 * when the page shows and which page is fading out.
 */
package io.github.branelia.lantea.core.heliopolis;

public final class Book {

	public static final int FIRED = 2;

	public static final int LEAVING = 16;

	public static final int RISING = 34;

	public static final int GONE = 64;

	public static final double CLIMB = 7.5;

	public static final int READY = 12;

	private static final int[] CHAPTERS = { 4, 3, 3 };
	public static final int PAGES = CHAPTERS[0] + CHAPTERS[1] + CHAPTERS[2];

	public static final int CLOSE = 30;

	public static final int PAUSE = 10;

	public static final int EMPTY = 600;

	public static final int FADE = 30;

	public static final double DOME_TOP = Chamber.DAIS[Chamber.DAIS.length - 1][1] + Chamber.DEVICE_HEIGHT;

	public static final double FIGURE_UP = 7.0;

	private Book() {}

	/**
	 * from is the page being left after a turn; turnedAt and closedAt stay -1 until a turn or a
	 * close happens.
	 */
	public record State(long openedAt, int page, int from, long turnedAt, long closedAt) {

		public static final State SHUT = new State(-1, 0, 0, -1, -1);

		public boolean open() {
			return openedAt >= 0;
		}

		public boolean closing() {
			return closedAt >= 0;
		}

		public long changedAt() {
			return Math.max(openedAt, Math.max(turnedAt, closedAt));
		}

		public boolean closed(long now) {
			return closing() && now - closedAt >= CLOSE;
		}

		/**
		 * Opens a shut or fully closed book at page 0; otherwise, once READY ticks since opening
		 * and PAUSE since the last change have passed, steps forward one page, or starts closing
		 * on the last page.
		 */
		public State touched(long now, int pages) {
			if (!open() || closed(now)) {
				return new State(now, 0, 0, -1, -1);
			}
			if (closing() || now - changedAt() < PAUSE || now - openedAt < READY) {
				return this;
			}
			if (page + 1 < pages) {
				return new State(openedAt, page + 1, page, now, -1);
			}
			return new State(openedAt, page, page, turnedAt, now);
		}

		public State turn(long now, boolean back, int pages) {
			if (!open() || closing() || now - changedAt() < PAUSE || now - openedAt < READY) {
				return this;
			}
			int turned = back ? page - 1 : page + 1;
			if (turned < 0) {
				return this;
			}
			if (turned >= pages) {
				return new State(openedAt, page, page, turnedAt, now);
			}
			return new State(openedAt, turned, page, now, -1);
		}
	}

	/**
	 * With chapters of 4, 3 and 3 pages, page 5 passes the first chapter (pages 0 to 3) and lands
	 * in chapter 1; pages 10 and up stay in chapter 2.
	 */
	public static int chapter(int page) {
		int chapter = 0;
		// Steps over whole chapters until the page falls inside one; the last chapter takes the rest.
		for (int first = 0; chapter + 1 < CHAPTERS.length && page >= first + CHAPTERS[chapter];
				first += CHAPTERS[chapter], chapter++);
		return chapter;
	}

	public static int inChapter(int page) {
		int first = 0;
		for (int c = 0; c < chapter(page); c++) {
			first += CHAPTERS[c];
		}
		return page - first;
	}

	public static int chapterPages(int chapter) {
		return CHAPTERS[chapter];
	}

	public static double fired(State book) {
		return begun(book);
	}

	/**
	 * Opened at tick 100 with no turn gives 102; after a turn at tick 130 it gives 130.
	 */
	public static double begun(State book) {
		if (!book.open()) {
			return -1;
		}
		double begun = book.openedAt + FIRED;
		return book.turnedAt >= 0 ? Math.max(begun, book.turnedAt) : begun;
	}

	public static double stream(State book, double now) {
		double t = now - fired(book);
		return !book.open() || book.closing() || t < 0 || t >= GONE ? -1 : t;
	}

	public static double shown(State book, double now) {
		double t = now - begun(book);
		return !book.open() || book.closing() || t < 0 ? -1 : t;
	}

	/**
	 * Gives the page fading out and the ticks since its fade began, or null when nothing fades.
	 */
	public static double[] fading(State book, double now) {
		if (!book.open()) {
			return null;
		}
		if (book.closing()) {
			double t = now - book.closedAt;
			return t >= 0 && t < FADE ? new double[] { book.page, t } : null;
		}
		if (book.turnedAt >= 0 && book.from != book.page) {
			double t = now - book.turnedAt;
			return t >= 0 && t < FADE ? new double[] { book.from, t } : null;
		}
		return null;
	}

	public static double smooth(double t) {
		double c = Math.max(0, Math.min(1, t));
		return c * c * (3 - 2 * c);
	}
}
