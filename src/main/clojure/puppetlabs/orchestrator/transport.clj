(ns puppetlabs.orchestrator.transport)
