package com.solsaza.nexsanraid;

import java.util.List;

/** Callback to pass detected VIM storage changes back to UI */
public interface SolsazaVimMonitorCallback
{  void doSolsazaVimMonitorEvent(List<ResObjectInfo> changedObjs); }
