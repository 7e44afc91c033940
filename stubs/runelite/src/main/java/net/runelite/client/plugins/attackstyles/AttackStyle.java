// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.client.plugins.attackstyles;

import net.runelite.api.Skill;

public enum AttackStyle {
	ACCURATE(Skill.ATTACK),
	AGGRESSIVE(Skill.STRENGTH),
	DEFENSIVE(Skill.DEFENCE),
	CONTROLLED(Skill.ATTACK, Skill.STRENGTH, Skill.DEFENCE),
	RANGING(Skill.RANGED),
	LONGRANGE(Skill.RANGED, Skill.DEFENCE),
	CASTING(Skill.MAGIC),
	/**
	 * RuneLite also has an OTHER style that gains no skill, and gives each style a display name;
	 * this stub has neither.
	 */
	DEFENSIVE_CASTING(Skill.MAGIC, Skill.DEFENCE);

	private final Skill[] skills;

	AttackStyle(final Skill... skills) {
		this.skills = skills;
	}

	/** The skills that gain experience in this style. */
	public Skill[] getSkills() {
		return skills.clone();
	}
}
