package io.github.branelia.lantea.core.dial;

/** The validator's verdict. */
public sealed interface DialOutcome {

    /** The dial may begin; the plan is ready for the constructor to execute. */
    record Accepted(DialPlan plan) implements DialOutcome {}

    /** The dial cannot begin. */
    record Rejected(DialFailure failure) implements DialOutcome {}
}
