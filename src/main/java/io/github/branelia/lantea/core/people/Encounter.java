package io.github.branelia.lantea.core.people;

/** One meeting between a player and a person, as the answer is chosen from it. */
public record Encounter(
        Role role,
        Part part,
        boolean firstMeeting,
        boolean cameLately,
        boolean skyAbove,
        boolean asleep,
        boolean struck,
        Gift given,
        boolean friend) {
}
