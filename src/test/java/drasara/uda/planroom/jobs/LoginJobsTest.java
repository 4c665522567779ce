package drasara.uda.planroom.jobs;

import org.junit.Test;

import drasara.uda.planroom.RobolectricCase;
import drasara.uda.planroom.UI.MainActivity;
import drasara.uda.planroom.labs.FolderFileLab;

import static org.junit.Assert.assertFalse;

public class LoginJobsTest extends RobolectricCase {
    @Test
    public void logInDownloadsProjectsAndOpensTheMainScreen() throws Exception {
        MainActivity main = logIn();
        assertFalse(FolderFileLab.get(main).getProjects().isEmpty());
    }
}
