// Part of the stand-in for the game.
package net.minecraft.core;

import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    default Stream<Holder<T>> stream() { return contents().stream(); }

    default int size() { return contents().size(); }

    default Holder<T> get(int index) { return contents().get(index); }

    default boolean contains(Holder<T> holder) {
        for (Holder<T> member : contents()) if (member.equals(holder) || member.is(holder)) return true;
        return false;
    }

    default Optional<TagKey<T>> unwrapKey() { return Optional.empty(); }

    default Optional<Holder<T>> getRandomElement(RandomSource random) {
        List<Holder<T>> all = contents();
        return all.isEmpty() ? Optional.empty() : Optional.of(all.get(random.nextInt(all.size())));
    }

    default boolean isBound() { return true; }

    @Override
    default Iterator<Holder<T>> iterator() { return contents().iterator(); }

    static <T> Direct<T> empty() { return new Direct<>(List.of()); }

    @SafeVarargs
    static <T> Direct<T> direct(Holder<T>... holders) { return new Direct<>(List.of(holders)); }

    static <T> Direct<T> direct(List<? extends Holder<T>> holders) { return new Direct<>(List.copyOf(holders)); }

    @SafeVarargs
    static <E, T> Direct<T> direct(Function<E, Holder<T>> toHolder, E... values) { return direct(toHolder, List.of(values)); }

    static <E, T> Direct<T> direct(Function<E, Holder<T>> toHolder, Collection<E> values) {
        List<Holder<T>> out = new ArrayList<>(values.size());
        for (E value : values) out.add(toHolder.apply(value));
        return new Direct<>(out);
    }

    final class Direct<T> implements HolderSet<T> {
        private final List<Holder<T>> contents;

        Direct(List<Holder<T>> contents) {
            this.contents = List.copyOf(contents);
        }

        @Override
        public List<Holder<T>> contents() { return contents; }

        @Override
        public boolean equals(Object other) { return this == other || other instanceof Direct<?> d && contents.equals(d.contents); }

        @Override
        public int hashCode() { return contents.hashCode(); }

        @Override
        public String toString() { return "DirectSet[" + contents + "]"; }
    }

    /** The members of a tag, read afresh each time from what the tag store holds for it. */
    class Named<T> implements HolderSet<T> {
        private final HolderOwner<T> owner;
        private final TagKey<T> key;
        private final Supplier<List<Holder<T>>> members;

        public Named(HolderOwner<T> owner, TagKey<T> key, Supplier<List<Holder<T>>> members) {
            this.owner = owner;
            this.key = key;
            this.members = members;
        }

        public TagKey<T> key() { return key; }

        /**
         * The game's Named set throws when its tag has not been bound yet and reports isBound as
         * false until then; here contents come straight from the supplier on every call, and
         * isBound keeps the interface default of true.
         */
        @Override
        public List<Holder<T>> contents() { return members.get(); }

        @Override
        public boolean contains(Holder<T> holder) { return holder.is(key); }

        @Override
        public Optional<TagKey<T>> unwrapKey() { return Optional.of(key); }

        @Override
        public String toString() { return "NamedSet(" + key + ")" + contents(); }
    }
}
