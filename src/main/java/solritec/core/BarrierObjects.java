package solritec.core;

import java.util.Comparator;
import solritec.core.RaidBot.NpcActor;
import solritec.core.RaidBot.OlmPart;
import solritec.core.RaidBot.SceneObject;
import solritec.core.RaidBot.Snapshot;

/** Barrier geometry around the Olm parts. */
final class BarrierObjects
{
	static SceneObject findBarrier(Snapshot snapshot, NpcActor head)
	{
		if (head == null)
		{
			return null;
		}
		int first = head.part == OlmPart.LEFT ? 29883 : head.part == OlmPart.RIGHT ? 29886 : -1;
		if (first < 0)
		{
			return null;
		}
		return snapshot.sceneObjects.stream()
				.filter(object -> object.plane == snapshot.plane && object.id >= first
						&& object.id <= first + 2 && object.tile().distance(head.tile) <= 6.0)
				.min(Comparator.comparingDouble(object -> object.tile().distanceSq(head.tile)))
				.orElse(null);
	}

	static boolean isBlocked(Snapshot snapshot, NpcActor head)
	{
		SceneObject barrier = findBarrier(snapshot, head);
		if (barrier == null)
		{
			return false;
		}
		int open = head.part == OlmPart.LEFT ? 29885 : 29888;
		int openHead = head.part == OlmPart.LEFT ? 7370 : 7352;
		return barrier.id != open && head.animation != openHead;
	}

	static boolean isAtBarrier(Snapshot snapshot, NpcActor head)
	{
		if (head == null)
		{
			return false;
		}
		SceneObject barrier = findBarrier(snapshot, head);
		return head.animation == (head.part == OlmPart.LEFT ? 7370 : 7352)
				|| barrier != null && barrier.id == (head.part == OlmPart.LEFT ? 29885 : 29888);
	}

	static NpcActor copy(NpcActor part)
	{
		return new NpcActor(part.npcRef, part.index, part.id, part.name, part.tile,
				part.size, 1, 0, part.animation, part.targetable);
	}

	private BarrierObjects()
	{
	}
}
