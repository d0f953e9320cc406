// Part of the stand-in for the game.
package com.mojang.datafixers;

import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.datafixers.util.*;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

/** Groups of record fields collected by {@code RecordCodecBuilder.Instance.group}, applied to a constructor. */
public interface Products {
    static List<App<?, ?>> with(List<App<?, ?>> fields, App<?, ?> next) {
        List<App<?, ?>> out = new ArrayList<>(fields);
        out.add(next);
        return out;
    }

    static List<App<?, ?>> with(List<App<?, ?>> fields, List<App<?, ?>> more) {
        List<App<?, ?>> out = new ArrayList<>(fields);
        out.addAll(more);
        return out;
    }

    final class P1<F extends K1, T1> {
        public final List<App<?, ?>> fields;
        public P1(List<App<?, ?>> fields) { this.fields = fields; }
        /**
         * The instance argument of this and every later apply goes unread here, unlike
         * DataFixerUpper, whose products combine their fields through the Applicative; this stub
         * hands the field list to RecordCodecBuilder.combine instead.
         */
        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function<T1, R> function) {
            return (App<F, R>) RecordCodecBuilder.combine(fields, a -> function.apply((T1) a[0]));
        }
        public <T2> P2<F, T1, T2> and(App<F, T2> t2) { return new P2<>(Products.with(fields, t2)); }
        public <T2, T3> P3<F, T1, T2, T3> and(P2<F, T2, T3> more) { return new P3<>(Products.with(fields, more.fields)); }
        public <T2, T3, T4> P4<F, T1, T2, T3, T4> and(P3<F, T2, T3, T4> more) { return new P4<>(Products.with(fields, more.fields)); }
        public <T2, T3, T4, T5> P5<F, T1, T2, T3, T4, T5> and(P4<F, T2, T3, T4, T5> more) { return new P5<>(Products.with(fields, more.fields)); }
        public <T2, T3, T4, T5, T6> P6<F, T1, T2, T3, T4, T5, T6> and(P5<F, T2, T3, T4, T5, T6> more) { return new P6<>(Products.with(fields, more.fields)); }
        public <T2, T3, T4, T5, T6, T7> P7<F, T1, T2, T3, T4, T5, T6, T7> and(P6<F, T2, T3, T4, T5, T6, T7> more) { return new P7<>(Products.with(fields, more.fields)); }
        public <T2, T3, T4, T5, T6, T7, T8> P8<F, T1, T2, T3, T4, T5, T6, T7, T8> and(P7<F, T2, T3, T4, T5, T6, T7, T8> more) { return new P8<>(Products.with(fields, more.fields)); }
        public <T2, T3, T4, T5, T6, T7, T8, T9> P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> and(P8<F, T2, T3, T4, T5, T6, T7, T8, T9> more) { return new P9<>(Products.with(fields, more.fields)); }
        public <T2, T3, T4, T5, T6, T7, T8, T9, T10> P10<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> and(P9<F, T2, T3, T4, T5, T6, T7, T8, T9, T10> more) { return new P10<>(Products.with(fields, more.fields)); }
        public <T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> P11<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> and(P10<F, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> more) { return new P11<>(Products.with(fields, more.fields)); }
        public <T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> P12<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> and(P11<F, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> more) { return new P12<>(Products.with(fields, more.fields)); }
        public <T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> P13<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> and(P12<F, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> more) { return new P13<>(Products.with(fields, more.fields)); }
        public <T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> P14<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> and(P13<F, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> more) { return new P14<>(Products.with(fields, more.fields)); }
        public <T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> P15<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> and(P14<F, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> more) { return new P15<>(Products.with(fields, more.fields)); }
        public <T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> P16<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> and(P15<F, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> more) { return new P16<>(Products.with(fields, more.fields)); }
    }

    final class P2<F extends K1, T1, T2> {
        public final List<App<?, ?>> fields;
        public P2(List<App<?, ?>> fields) { this.fields = fields; }
        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(Applicative<F, ?> instance, BiFunction<T1, T2, R> function) {
            return (App<F, R>) RecordCodecBuilder.combine(fields, a -> function.apply((T1) a[0], (T2) a[1]));
        }
        public <T3> P3<F, T1, T2, T3> and(App<F, T3> t3) { return new P3<>(Products.with(fields, t3)); }
        public <T3, T4> P4<F, T1, T2, T3, T4> and(P2<F, T3, T4> more) { return new P4<>(Products.with(fields, more.fields)); }
        public <T3, T4, T5> P5<F, T1, T2, T3, T4, T5> and(P3<F, T3, T4, T5> more) { return new P5<>(Products.with(fields, more.fields)); }
        public <T3, T4, T5, T6> P6<F, T1, T2, T3, T4, T5, T6> and(P4<F, T3, T4, T5, T6> more) { return new P6<>(Products.with(fields, more.fields)); }
        public <T3, T4, T5, T6, T7> P7<F, T1, T2, T3, T4, T5, T6, T7> and(P5<F, T3, T4, T5, T6, T7> more) { return new P7<>(Products.with(fields, more.fields)); }
        public <T3, T4, T5, T6, T7, T8> P8<F, T1, T2, T3, T4, T5, T6, T7, T8> and(P6<F, T3, T4, T5, T6, T7, T8> more) { return new P8<>(Products.with(fields, more.fields)); }
        public <T3, T4, T5, T6, T7, T8, T9> P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> and(P7<F, T3, T4, T5, T6, T7, T8, T9> more) { return new P9<>(Products.with(fields, more.fields)); }
        public <T3, T4, T5, T6, T7, T8, T9, T10> P10<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> and(P8<F, T3, T4, T5, T6, T7, T8, T9, T10> more) { return new P10<>(Products.with(fields, more.fields)); }
        public <T3, T4, T5, T6, T7, T8, T9, T10, T11> P11<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> and(P9<F, T3, T4, T5, T6, T7, T8, T9, T10, T11> more) { return new P11<>(Products.with(fields, more.fields)); }
        public <T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> P12<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> and(P10<F, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> more) { return new P12<>(Products.with(fields, more.fields)); }
        public <T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> P13<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> and(P11<F, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> more) { return new P13<>(Products.with(fields, more.fields)); }
        public <T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> P14<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> and(P12<F, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> more) { return new P14<>(Products.with(fields, more.fields)); }
        public <T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> P15<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> and(P13<F, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> more) { return new P15<>(Products.with(fields, more.fields)); }
        public <T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> P16<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> and(P14<F, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> more) { return new P16<>(Products.with(fields, more.fields)); }
    }

    final class P3<F extends K1, T1, T2, T3> {
        public final List<App<?, ?>> fields;
        public P3(List<App<?, ?>> fields) { this.fields = fields; }
        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function3<T1, T2, T3, R> function) {
            return (App<F, R>) RecordCodecBuilder.combine(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2]));
        }
        public <T4> P4<F, T1, T2, T3, T4> and(App<F, T4> t4) { return new P4<>(Products.with(fields, t4)); }
        public <T4, T5> P5<F, T1, T2, T3, T4, T5> and(P2<F, T4, T5> more) { return new P5<>(Products.with(fields, more.fields)); }
        public <T4, T5, T6> P6<F, T1, T2, T3, T4, T5, T6> and(P3<F, T4, T5, T6> more) { return new P6<>(Products.with(fields, more.fields)); }
        public <T4, T5, T6, T7> P7<F, T1, T2, T3, T4, T5, T6, T7> and(P4<F, T4, T5, T6, T7> more) { return new P7<>(Products.with(fields, more.fields)); }
        public <T4, T5, T6, T7, T8> P8<F, T1, T2, T3, T4, T5, T6, T7, T8> and(P5<F, T4, T5, T6, T7, T8> more) { return new P8<>(Products.with(fields, more.fields)); }
        public <T4, T5, T6, T7, T8, T9> P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> and(P6<F, T4, T5, T6, T7, T8, T9> more) { return new P9<>(Products.with(fields, more.fields)); }
        public <T4, T5, T6, T7, T8, T9, T10> P10<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> and(P7<F, T4, T5, T6, T7, T8, T9, T10> more) { return new P10<>(Products.with(fields, more.fields)); }
        public <T4, T5, T6, T7, T8, T9, T10, T11> P11<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> and(P8<F, T4, T5, T6, T7, T8, T9, T10, T11> more) { return new P11<>(Products.with(fields, more.fields)); }
        public <T4, T5, T6, T7, T8, T9, T10, T11, T12> P12<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> and(P9<F, T4, T5, T6, T7, T8, T9, T10, T11, T12> more) { return new P12<>(Products.with(fields, more.fields)); }
        public <T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> P13<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> and(P10<F, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> more) { return new P13<>(Products.with(fields, more.fields)); }
        public <T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> P14<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> and(P11<F, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> more) { return new P14<>(Products.with(fields, more.fields)); }
        public <T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> P15<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> and(P12<F, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> more) { return new P15<>(Products.with(fields, more.fields)); }
        public <T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> P16<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> and(P13<F, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> more) { return new P16<>(Products.with(fields, more.fields)); }
    }

    final class P4<F extends K1, T1, T2, T3, T4> {
        public final List<App<?, ?>> fields;
        public P4(List<App<?, ?>> fields) { this.fields = fields; }
        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function4<T1, T2, T3, T4, R> function) {
            return (App<F, R>) RecordCodecBuilder.combine(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3]));
        }
        public <T5> P5<F, T1, T2, T3, T4, T5> and(App<F, T5> t5) { return new P5<>(Products.with(fields, t5)); }
        public <T5, T6> P6<F, T1, T2, T3, T4, T5, T6> and(P2<F, T5, T6> more) { return new P6<>(Products.with(fields, more.fields)); }
        public <T5, T6, T7> P7<F, T1, T2, T3, T4, T5, T6, T7> and(P3<F, T5, T6, T7> more) { return new P7<>(Products.with(fields, more.fields)); }
        public <T5, T6, T7, T8> P8<F, T1, T2, T3, T4, T5, T6, T7, T8> and(P4<F, T5, T6, T7, T8> more) { return new P8<>(Products.with(fields, more.fields)); }
        public <T5, T6, T7, T8, T9> P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> and(P5<F, T5, T6, T7, T8, T9> more) { return new P9<>(Products.with(fields, more.fields)); }
        public <T5, T6, T7, T8, T9, T10> P10<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> and(P6<F, T5, T6, T7, T8, T9, T10> more) { return new P10<>(Products.with(fields, more.fields)); }
        public <T5, T6, T7, T8, T9, T10, T11> P11<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> and(P7<F, T5, T6, T7, T8, T9, T10, T11> more) { return new P11<>(Products.with(fields, more.fields)); }
        public <T5, T6, T7, T8, T9, T10, T11, T12> P12<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> and(P8<F, T5, T6, T7, T8, T9, T10, T11, T12> more) { return new P12<>(Products.with(fields, more.fields)); }
        public <T5, T6, T7, T8, T9, T10, T11, T12, T13> P13<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> and(P9<F, T5, T6, T7, T8, T9, T10, T11, T12, T13> more) { return new P13<>(Products.with(fields, more.fields)); }
        public <T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> P14<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> and(P10<F, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> more) { return new P14<>(Products.with(fields, more.fields)); }
        public <T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> P15<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> and(P11<F, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> more) { return new P15<>(Products.with(fields, more.fields)); }
        public <T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> P16<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> and(P12<F, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> more) { return new P16<>(Products.with(fields, more.fields)); }
    }

    final class P5<F extends K1, T1, T2, T3, T4, T5> {
        public final List<App<?, ?>> fields;
        public P5(List<App<?, ?>> fields) { this.fields = fields; }
        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function5<T1, T2, T3, T4, T5, R> function) {
            return (App<F, R>) RecordCodecBuilder.combine(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4]));
        }
        public <T6> P6<F, T1, T2, T3, T4, T5, T6> and(App<F, T6> t6) { return new P6<>(Products.with(fields, t6)); }
        public <T6, T7> P7<F, T1, T2, T3, T4, T5, T6, T7> and(P2<F, T6, T7> more) { return new P7<>(Products.with(fields, more.fields)); }
        public <T6, T7, T8> P8<F, T1, T2, T3, T4, T5, T6, T7, T8> and(P3<F, T6, T7, T8> more) { return new P8<>(Products.with(fields, more.fields)); }
        public <T6, T7, T8, T9> P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> and(P4<F, T6, T7, T8, T9> more) { return new P9<>(Products.with(fields, more.fields)); }
        public <T6, T7, T8, T9, T10> P10<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> and(P5<F, T6, T7, T8, T9, T10> more) { return new P10<>(Products.with(fields, more.fields)); }
        public <T6, T7, T8, T9, T10, T11> P11<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> and(P6<F, T6, T7, T8, T9, T10, T11> more) { return new P11<>(Products.with(fields, more.fields)); }
        public <T6, T7, T8, T9, T10, T11, T12> P12<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> and(P7<F, T6, T7, T8, T9, T10, T11, T12> more) { return new P12<>(Products.with(fields, more.fields)); }
        public <T6, T7, T8, T9, T10, T11, T12, T13> P13<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> and(P8<F, T6, T7, T8, T9, T10, T11, T12, T13> more) { return new P13<>(Products.with(fields, more.fields)); }
        public <T6, T7, T8, T9, T10, T11, T12, T13, T14> P14<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> and(P9<F, T6, T7, T8, T9, T10, T11, T12, T13, T14> more) { return new P14<>(Products.with(fields, more.fields)); }
        public <T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> P15<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> and(P10<F, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> more) { return new P15<>(Products.with(fields, more.fields)); }
        public <T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> P16<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> and(P11<F, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> more) { return new P16<>(Products.with(fields, more.fields)); }
    }

    final class P6<F extends K1, T1, T2, T3, T4, T5, T6> {
        public final List<App<?, ?>> fields;
        public P6(List<App<?, ?>> fields) { this.fields = fields; }
        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function6<T1, T2, T3, T4, T5, T6, R> function) {
            return (App<F, R>) RecordCodecBuilder.combine(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5]));
        }
        public <T7> P7<F, T1, T2, T3, T4, T5, T6, T7> and(App<F, T7> t7) { return new P7<>(Products.with(fields, t7)); }
        public <T7, T8> P8<F, T1, T2, T3, T4, T5, T6, T7, T8> and(P2<F, T7, T8> more) { return new P8<>(Products.with(fields, more.fields)); }
        public <T7, T8, T9> P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> and(P3<F, T7, T8, T9> more) { return new P9<>(Products.with(fields, more.fields)); }
        public <T7, T8, T9, T10> P10<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> and(P4<F, T7, T8, T9, T10> more) { return new P10<>(Products.with(fields, more.fields)); }
        public <T7, T8, T9, T10, T11> P11<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> and(P5<F, T7, T8, T9, T10, T11> more) { return new P11<>(Products.with(fields, more.fields)); }
        public <T7, T8, T9, T10, T11, T12> P12<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> and(P6<F, T7, T8, T9, T10, T11, T12> more) { return new P12<>(Products.with(fields, more.fields)); }
        public <T7, T8, T9, T10, T11, T12, T13> P13<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> and(P7<F, T7, T8, T9, T10, T11, T12, T13> more) { return new P13<>(Products.with(fields, more.fields)); }
        public <T7, T8, T9, T10, T11, T12, T13, T14> P14<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> and(P8<F, T7, T8, T9, T10, T11, T12, T13, T14> more) { return new P14<>(Products.with(fields, more.fields)); }
        public <T7, T8, T9, T10, T11, T12, T13, T14, T15> P15<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> and(P9<F, T7, T8, T9, T10, T11, T12, T13, T14, T15> more) { return new P15<>(Products.with(fields, more.fields)); }
        public <T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> P16<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> and(P10<F, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> more) { return new P16<>(Products.with(fields, more.fields)); }
    }

    final class P7<F extends K1, T1, T2, T3, T4, T5, T6, T7> {
        public final List<App<?, ?>> fields;
        public P7(List<App<?, ?>> fields) { this.fields = fields; }
        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function7<T1, T2, T3, T4, T5, T6, T7, R> function) {
            return (App<F, R>) RecordCodecBuilder.combine(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6]));
        }
        public <T8> P8<F, T1, T2, T3, T4, T5, T6, T7, T8> and(App<F, T8> t8) { return new P8<>(Products.with(fields, t8)); }
        public <T8, T9> P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> and(P2<F, T8, T9> more) { return new P9<>(Products.with(fields, more.fields)); }
        public <T8, T9, T10> P10<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> and(P3<F, T8, T9, T10> more) { return new P10<>(Products.with(fields, more.fields)); }
        public <T8, T9, T10, T11> P11<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> and(P4<F, T8, T9, T10, T11> more) { return new P11<>(Products.with(fields, more.fields)); }
        public <T8, T9, T10, T11, T12> P12<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> and(P5<F, T8, T9, T10, T11, T12> more) { return new P12<>(Products.with(fields, more.fields)); }
        public <T8, T9, T10, T11, T12, T13> P13<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> and(P6<F, T8, T9, T10, T11, T12, T13> more) { return new P13<>(Products.with(fields, more.fields)); }
        public <T8, T9, T10, T11, T12, T13, T14> P14<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> and(P7<F, T8, T9, T10, T11, T12, T13, T14> more) { return new P14<>(Products.with(fields, more.fields)); }
        public <T8, T9, T10, T11, T12, T13, T14, T15> P15<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> and(P8<F, T8, T9, T10, T11, T12, T13, T14, T15> more) { return new P15<>(Products.with(fields, more.fields)); }
        public <T8, T9, T10, T11, T12, T13, T14, T15, T16> P16<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> and(P9<F, T8, T9, T10, T11, T12, T13, T14, T15, T16> more) { return new P16<>(Products.with(fields, more.fields)); }
    }

    final class P8<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8> {
        public final List<App<?, ?>> fields;
        public P8(List<App<?, ?>> fields) { this.fields = fields; }
        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function8<T1, T2, T3, T4, T5, T6, T7, T8, R> function) {
            return (App<F, R>) RecordCodecBuilder.combine(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7]));
        }
        public <T9> P9<F, T1, T2, T3, T4, T5, T6, T7, T8, T9> and(App<F, T9> t9) { return new P9<>(Products.with(fields, t9)); }
        public <T9, T10> P10<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> and(P2<F, T9, T10> more) { return new P10<>(Products.with(fields, more.fields)); }
        public <T9, T10, T11> P11<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> and(P3<F, T9, T10, T11> more) { return new P11<>(Products.with(fields, more.fields)); }
        public <T9, T10, T11, T12> P12<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> and(P4<F, T9, T10, T11, T12> more) { return new P12<>(Products.with(fields, more.fields)); }
        public <T9, T10, T11, T12, T13> P13<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> and(P5<F, T9, T10, T11, T12, T13> more) { return new P13<>(Products.with(fields, more.fields)); }
        public <T9, T10, T11, T12, T13, T14> P14<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> and(P6<F, T9, T10, T11, T12, T13, T14> more) { return new P14<>(Products.with(fields, more.fields)); }
        public <T9, T10, T11, T12, T13, T14, T15> P15<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> and(P7<F, T9, T10, T11, T12, T13, T14, T15> more) { return new P15<>(Products.with(fields, more.fields)); }
        public <T9, T10, T11, T12, T13, T14, T15, T16> P16<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> and(P8<F, T9, T10, T11, T12, T13, T14, T15, T16> more) { return new P16<>(Products.with(fields, more.fields)); }
    }

    final class P9<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9> {
        public final List<App<?, ?>> fields;
        public P9(List<App<?, ?>> fields) { this.fields = fields; }
        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function9<T1, T2, T3, T4, T5, T6, T7, T8, T9, R> function) {
            return (App<F, R>) RecordCodecBuilder.combine(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8]));
        }
        public <T10> P10<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> and(App<F, T10> t10) { return new P10<>(Products.with(fields, t10)); }
        public <T10, T11> P11<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> and(P2<F, T10, T11> more) { return new P11<>(Products.with(fields, more.fields)); }
        public <T10, T11, T12> P12<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> and(P3<F, T10, T11, T12> more) { return new P12<>(Products.with(fields, more.fields)); }
        public <T10, T11, T12, T13> P13<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> and(P4<F, T10, T11, T12, T13> more) { return new P13<>(Products.with(fields, more.fields)); }
        public <T10, T11, T12, T13, T14> P14<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> and(P5<F, T10, T11, T12, T13, T14> more) { return new P14<>(Products.with(fields, more.fields)); }
        public <T10, T11, T12, T13, T14, T15> P15<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> and(P6<F, T10, T11, T12, T13, T14, T15> more) { return new P15<>(Products.with(fields, more.fields)); }
        public <T10, T11, T12, T13, T14, T15, T16> P16<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> and(P7<F, T10, T11, T12, T13, T14, T15, T16> more) { return new P16<>(Products.with(fields, more.fields)); }
    }

    final class P10<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10> {
        public final List<App<?, ?>> fields;
        public P10(List<App<?, ?>> fields) { this.fields = fields; }
        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, R> function) {
            return (App<F, R>) RecordCodecBuilder.combine(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9]));
        }
        public <T11> P11<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> and(App<F, T11> t11) { return new P11<>(Products.with(fields, t11)); }
        public <T11, T12> P12<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> and(P2<F, T11, T12> more) { return new P12<>(Products.with(fields, more.fields)); }
        public <T11, T12, T13> P13<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> and(P3<F, T11, T12, T13> more) { return new P13<>(Products.with(fields, more.fields)); }
        public <T11, T12, T13, T14> P14<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> and(P4<F, T11, T12, T13, T14> more) { return new P14<>(Products.with(fields, more.fields)); }
        public <T11, T12, T13, T14, T15> P15<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> and(P5<F, T11, T12, T13, T14, T15> more) { return new P15<>(Products.with(fields, more.fields)); }
        public <T11, T12, T13, T14, T15, T16> P16<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> and(P6<F, T11, T12, T13, T14, T15, T16> more) { return new P16<>(Products.with(fields, more.fields)); }
    }

    final class P11<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11> {
        public final List<App<?, ?>> fields;
        public P11(List<App<?, ?>> fields) { this.fields = fields; }
        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function11<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, R> function) {
            return (App<F, R>) RecordCodecBuilder.combine(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10]));
        }
        public <T12> P12<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> and(App<F, T12> t12) { return new P12<>(Products.with(fields, t12)); }
        public <T12, T13> P13<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> and(P2<F, T12, T13> more) { return new P13<>(Products.with(fields, more.fields)); }
        public <T12, T13, T14> P14<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> and(P3<F, T12, T13, T14> more) { return new P14<>(Products.with(fields, more.fields)); }
        public <T12, T13, T14, T15> P15<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> and(P4<F, T12, T13, T14, T15> more) { return new P15<>(Products.with(fields, more.fields)); }
        public <T12, T13, T14, T15, T16> P16<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> and(P5<F, T12, T13, T14, T15, T16> more) { return new P16<>(Products.with(fields, more.fields)); }
    }

    final class P12<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> {
        public final List<App<?, ?>> fields;
        public P12(List<App<?, ?>> fields) { this.fields = fields; }
        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function12<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, R> function) {
            return (App<F, R>) RecordCodecBuilder.combine(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11]));
        }
        public <T13> P13<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> and(App<F, T13> t13) { return new P13<>(Products.with(fields, t13)); }
        public <T13, T14> P14<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> and(P2<F, T13, T14> more) { return new P14<>(Products.with(fields, more.fields)); }
        public <T13, T14, T15> P15<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> and(P3<F, T13, T14, T15> more) { return new P15<>(Products.with(fields, more.fields)); }
        public <T13, T14, T15, T16> P16<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> and(P4<F, T13, T14, T15, T16> more) { return new P16<>(Products.with(fields, more.fields)); }
    }

    final class P13<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13> {
        public final List<App<?, ?>> fields;
        public P13(List<App<?, ?>> fields) { this.fields = fields; }
        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function13<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, R> function) {
            return (App<F, R>) RecordCodecBuilder.combine(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11], (T13) a[12]));
        }
        public <T14> P14<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> and(App<F, T14> t14) { return new P14<>(Products.with(fields, t14)); }
        public <T14, T15> P15<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> and(P2<F, T14, T15> more) { return new P15<>(Products.with(fields, more.fields)); }
        public <T14, T15, T16> P16<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> and(P3<F, T14, T15, T16> more) { return new P16<>(Products.with(fields, more.fields)); }
    }

    final class P14<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> {
        public final List<App<?, ?>> fields;
        public P14(List<App<?, ?>> fields) { this.fields = fields; }
        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function14<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, R> function) {
            return (App<F, R>) RecordCodecBuilder.combine(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11], (T13) a[12], (T14) a[13]));
        }
        public <T15> P15<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> and(App<F, T15> t15) { return new P15<>(Products.with(fields, t15)); }
        public <T15, T16> P16<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> and(P2<F, T15, T16> more) { return new P16<>(Products.with(fields, more.fields)); }
    }

    final class P15<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15> {
        public final List<App<?, ?>> fields;
        public P15(List<App<?, ?>> fields) { this.fields = fields; }
        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function15<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, R> function) {
            return (App<F, R>) RecordCodecBuilder.combine(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11], (T13) a[12], (T14) a[13], (T15) a[14]));
        }
        public <T16> P16<F, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> and(App<F, T16> t16) { return new P16<>(Products.with(fields, t16)); }
    }

    final class P16<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> {
        public final List<App<?, ?>> fields;
        public P16(List<App<?, ?>> fields) { this.fields = fields; }
        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(Applicative<F, ?> instance, Function16<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16, R> function) {
            return (App<F, R>) RecordCodecBuilder.combine(fields, a -> function.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11], (T13) a[12], (T14) a[13], (T15) a[14], (T16) a[15]));
        }
    }
}
