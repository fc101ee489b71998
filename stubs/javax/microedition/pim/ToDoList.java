// Stand-in for JSR-75 (PIM optional package) javax.microedition.pim.ToDoList, which
// MicroEmulator 2.0.4 lacks; only the members the MIDlet calls.
package javax.microedition.pim;

public interface ToDoList extends PIMList {
    ToDo createToDo();

    ToDo importToDo(ToDo todo);

    void removeToDo(ToDo todo) throws PIMException;
}
