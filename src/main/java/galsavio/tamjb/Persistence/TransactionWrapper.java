package galsavio.tamjb.Persistence;

import javax.persistence.EntityTransaction;

/**
 * Extends the EntityTransaction interface with commit-or-rollback
 * functionality from the AutoCloseable interface so it can be used inside
 * a try{} block with resources.
 */
public final class TransactionWrapper implements AutoCloseable, EntityTransaction {
  private final EntityTransaction transaction;

  /**
   * Package-private, so only code in the Persistence package can wrap a transaction.
   */
  TransactionWrapper(EntityTransaction transaction) {
    this.transaction = transaction;
  }

  @Override
  public final void close() {
    // Rolling back here, only while still active, makes leaving a try-with-resources block without
    // commit() undo the work. After a commit the transaction is no longer active, so close() does
    // nothing.
    if (transaction.isActive()) {
      transaction.rollback();
    }
  }

  //// The following just pass through the wrapped Transaction 
  @Override
  public final void begin() {
    transaction.begin();
  }

  @Override
  public final void commit() {
    transaction.commit();
  }

  @Override
  public final void rollback() {
    transaction.rollback();
  }

  @Override
  public final void setRollbackOnly() {
    transaction.setRollbackOnly();
  }

  @Override
  public final boolean getRollbackOnly() {
    return transaction.getRollbackOnly();
  }

  @Override
  public final boolean isActive() {
    return transaction.isActive();
  }
}
