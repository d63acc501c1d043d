(ns puppetlabs.orchestrator.schema.common
  (:require [schema.core :as s]))

(def hostname-regexp
  #"^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\-_]*[a-zA-Z0-9])\.)*([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\-_]*[A-Za-z0-9])$")

(def PosInt (s/constrained s/Int pos? 'pos?))
