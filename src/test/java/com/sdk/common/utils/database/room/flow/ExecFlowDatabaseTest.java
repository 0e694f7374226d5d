/*
 * Checks, under Robolectric with a real Room database, how ExecFlowDatabase stores EXEC_FLOW
 * details and which stored flow counts as main. Each test first initializes AriaDatabaseService,
 * then saves flows built by flow() and reads them back through fresh ExecFlowDatabase instances,
 * so the answers come from the table rather than from an instance's cache. All database work goes
 * through off(), which runs it on a worker thread and waits for its result.
 */
package com.sdk.common.utils.database.room.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.common.ResponseMessage;
import com.sdk.common.messages.aria.details.ExecFlowCommandDetails;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.services.aria.AriaDatabaseService;
import com.sdk.common.utils.database.room.flow.entities.FlowDetailsObjectToDatabase;
import com.sdk.common.utils.json.CustomCommandDeserializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class ExecFlowDatabaseTest {

    /**
     * A deserializer is registered for Command so that flow steps can be read; the flows built
     * here have none.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Command.class, new CustomCommandDeserializer())
            .excludeFieldsWithoutExposeAnnotation().create();

    /**
     * The hash is derived from the id, so F1 always gets FLOW_HASH h-F1 and saving the same id
     * twice repeats the same id and hash; offline is passed as "1" or "0".
     */
    private ExecFlowCommandDetails flow(String id, String offline) {
        return gson.fromJson("{'FLOW_ID':'" + id + "','FLOW_HASH':'h-" + id + "','OFFLINE':'" + offline + "','STEPS':[]}",
                ExecFlowCommandDetails.class);
    }

    // Room refuses queries on the main thread, which is the test's thread under Robolectric.
    private <T> T off(Callable<T> call) throws Exception {
        // get() blocks until the call ends and rethrows any failure wrapped in ExecutionException,
        // which fails the test.
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    private void save(ExecFlowCommandDetails details) throws Exception {
        off(() -> { ExecFlowDatabase.getInstance().saveExecFlow(details); return null; });
    }

    @Test
    public void storedMainFlowIsReadBackByANewSession() throws Exception {
        AriaDatabaseService.getInstance().init(RuntimeEnvironment.getApplication());
        save(flow("F1", "1"));
        // a new ExecFlowDatabase has nothing cached, so it reads the main flow from the table
        assertTrue(off(() -> new ExecFlowDatabase().haveOfflineFlow()));

        // Saving an online flow makes it the main one, so the offline flag that a new session
        // reads is now false.
        save(flow("F2", "0"));
        assertFalse(off(() -> new ExecFlowDatabase().haveOfflineFlow()));

        // the same id and hash again: its row becomes main again, no second row is added
        save(flow("F1", "1"));
        assertTrue(off(() -> new ExecFlowDatabase().haveOfflineFlow()));
        // F1 and F2 are the only rows, which shows that the second save of F1 updated its row
        // instead of inserting one.
        assertEquals(2, (int) off(() -> DatabaseService.getInstance().getService().flowDetailsDAO().getAll().size()));
    }

    @Test
    public void offlineRequestRunsTheLocalFlowAndKeepsTheServerFlowMain() throws Exception {
        AriaDatabaseService.getInstance().init(RuntimeEnvironment.getApplication());
        ExecFlowDatabase db = new ExecFlowDatabase();
        // the server's online flow is saved, and so cached, before the first offline request
        ResponseMessage first = off(() -> {
            db.saveExecFlow(flow("F1", "0"));
            return db.getResponseMessage(RuntimeEnvironment.getApplication(), null, null, true);
        });
        assertNotNull(first);
        // The first command comes from the locally run flow, since F1 itself has no steps.
        assertEquals("LOCAL_READ_CARD", first.getCommandsList().get(0).getCommand());

        // the LOCAL row is added, but the server's flow stays the one main row
        assertFalse(off(() -> new ExecFlowDatabase().haveOfflineFlow()));
        // Exactly one row is flagged main, and haveOfflineFlow being false above shows that it is
        // still F1's online row.
        assertEquals(1, (long) off(() -> DatabaseService.getInstance().getService().flowDetailsDAO().getAll()
                .stream().filter(FlowDetailsObjectToDatabase::isMain).count()));
    }
}
