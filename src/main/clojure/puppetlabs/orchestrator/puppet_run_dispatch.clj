(ns puppetlabs.orchestrator.puppet-run-dispatch)

(defprotocol PuppetRunDispatch
  (get-transport-for-node [this node]
    "The name of the transport that runs Puppet on node.")
  (run-puppet-on-node [this node job-id options internal-node-kill-fn timeout]
    "Run Puppet on node; returns a channel of events: :running, then the result or the error."))
