/*
 * The outcome of one check in one container, as the reports and the job status show it: the
 * check's name, severity, stage and fixup flag, what it found, and its three texts from the check
 * texts bundle - the rule, the broken rule (filled with the finding's values) and the action.
 */
package oracle.upgrade.commons.pojos;

import oracle.upgrade.commons.dbinspector.Check;
import oracle.upgrade.commons.pojos.tracing.Stage;

public final class CheckResult {

    /**
     * One text of a check, ready to show.
     */
    public static final class Message {
        private final String text;

        public Message(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }

    private final String checkName;
    private final Check.Severity severity;
    private final Stage stage;
    private final boolean fixable;
    private final boolean allowNextStage;
    /**
     * SUCCESS, or what the check reported: '#'-separated values, a table or a text.
     */
    private final String finding;
    private final Message rule;
    private final Message brokenRule;
    private final Message action;

    public CheckResult(String checkName, Check.Severity severity, Stage stage, boolean fixable, boolean allowNextStage,
                       String finding, String rule, String brokenRule, String action) {
        this.checkName = checkName;
        this.severity = severity;
        this.stage = stage;
        this.fixable = fixable;
        this.allowNextStage = allowNextStage;
        this.finding = finding;
        this.rule = new Message(rule);
        this.brokenRule = new Message(brokenRule);
        this.action = new Message(action);
    }

    public String getCheckName() {
        return checkName;
    }

    public Check.Severity getSeverity() {
        return severity;
    }

    public Stage getStage() {
        return stage;
    }

    public boolean isFixable() {
        return fixable;
    }

    /**
     * True when the issue may still be fixed in a later stage, so it does not block the job
     * outside DEPLOY mode.
     */
    public boolean isAllowNextStage() {
        return allowNextStage;
    }

    public String getFinding() {
        return finding;
    }

    public Message getRule() {
        return rule;
    }

    public Message getBrokenRule() {
        return brokenRule;
    }

    public Message getAction() {
        return action;
    }
}
