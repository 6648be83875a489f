/*
 * Tests SCMListTranslator, which computes the operations that turn one list into another, and
 * SCMListTranslationPerformer, which replays them. The first test is a seeded random round trip.
 * For 200 pairs of lists cut from eight distinct items, translation must succeed and report the
 * local list as its end state, and replaying its operations on the remote list must give the local
 * list again. The second test fixes one small case to check the order of the operations and that
 * the third argument caps how many may be produced.
 */
package uk.co.braratra.commons.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/** The playlist diff of SCMUpdatePlaylistTracksMinimalJob: translate the server's list into the local one, then replay. */
@RunWith(uk.co.braratra.android.StoreTestRunner.class)
public class SCMListTranslatorTest {

    @Test
    public void operationsReplayedOnTheRemoteListGiveTheLocalList() {
        // A fixed seed gives the same rounds on every run, so a failing pair printed in the
        // message can be reproduced.
        final Random random = new Random(7);
        for (int round = 0; round < 200; round++) {
            final List<String> pool = new ArrayList<String>();
            for (int i = 0; i < 8; i++) {
                pool.add("t" + i);
            }
            Collections.shuffle(pool, random);
            // nextInt(8) gives 0 to 7 items, so empty lists are covered, no list ever holds all
            // eight items, and items are never repeated within a list.
            final List<String> remote = new ArrayList<String>(pool.subList(0, random.nextInt(8)));
            // Reshuffling before the second cut makes the two lists overlap by varying amounts and
            // in varying orders.
            Collections.shuffle(pool, random);
            final List<String> local = new ArrayList<String>(pool.subList(0, random.nextInt(8)));

            final SCMListTranslator.TranslationResult<String> result = new SCMListTranslator<String>().translate(remote, local, 100);
            assertTrue(remote + " -> " + local, result.isSuccess());
            assertEquals(local, result.getEndItems());
            assertEquals(remote + " -> " + local, local,
                new SCMListTranslationPerformer<String>().translate(remote, result.getOperations()));
        }
    }

    @Test
    public void stagesComeInOrderAndTheBudgetIsKept() {
        final List<String> remote = Arrays.asList("a", "b", "c", "d");
        final List<String> local = Arrays.asList("d", "b", "e");
        final SCMListTranslator.TranslationResult<String> result = new SCMListTranslator<String>().translate(remote, local, 10);
        assertTrue(result.isSuccess());
        final List<SCMListTranslator.Operation<String>> operations = result.getOperations();
        // From a b c d to d b e, e is the only item missing from remote, so it is added first as a
        // one-item batch, deletions follow, and a move comes last.
        assertEquals(new SCMListTranslator.AddItemsOperation<String>(Collections.singletonList("e")), operations.get(0));
        assertTrue(operations.get(1) instanceof SCMListTranslator.DeleteItemOperation);
        assertTrue(operations.get(operations.size() - 1) instanceof SCMListTranslator.MoveItemOperation);

        // Allowing one operation fewer than the full script must fail, and the partial script it
        // returns still keeps within that cap.
        final SCMListTranslator.TranslationResult<String> tooFew =
            new SCMListTranslator<String>().translate(remote, local, operations.size() - 1);
        assertFalse(tooFew.isSuccess());
        assertTrue(tooFew.getOperations().size() <= operations.size() - 1);
        // Identical lists need no operations, so even a budget of 0 succeeds.
        assertTrue(new SCMListTranslator<String>().translate(remote, remote, 0).isSuccess());
    }
}
