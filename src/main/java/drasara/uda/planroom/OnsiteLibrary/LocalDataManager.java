package drasara.uda.planroom.OnsiteLibrary;

import java.util.Collection;

public interface LocalDataManager<T> {

    /**
     * Takes the given collection and saves it out to a database or shared preferences
     * @param collection
     */
    public void saveLocalCopy(Collection<T> collection);
}
